// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.capi.ux.toc;

import java.util.ArrayList;
import java.util.List;

public interface IVisibilityAuthority {
    class InstanceAdministratorRoleMinimum implements IVisibilityAuthority {
        public String toString() {
            return "InstanceAdministratorRoleMinimum";
        }
    }

    class CompositeAuthority implements IVisibilityAuthority {
        private final List<IVisibilityAuthority> authorities = new ArrayList<IVisibilityAuthority>();

        public CompositeAuthority add(IVisibilityAuthority authority) {
            authorities.add(authority);
            return this;
        }

        public String toString() {
            return "CompositeAuthority" + authorities;
        }
    }

    class FRAMEditionAuthority implements IVisibilityAuthority {
        private final boolean value;

        public FRAMEditionAuthority(boolean value) {
            this.value = value;
        }

        public String toString() {
            return "FRAMEditionAuthority(" + value + ")";
        }
    }
}
