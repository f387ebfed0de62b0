/*
 * Account states stored as integer codes, with lookup from a code and a translated display name
 * for each state.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;

public enum AccountStatus implements DBEnumeration<AccountStatus>{
        /**
         * fromCode matches these codes exactly, so changing one changes how stored values are
         * read.
         */
        None(0),
        ContactRequest(5),
        WaitingForApproval(10),
        Active(20),
        Suspended(30),
        CancelledHidden(40);

        private int code;
        AccountStatus(int c) {
                code = c;
        }

        @Override
        public int toCode() {
                return code;
        }

        public static AccountStatus fromCode(int accountStatus) {
                for(AccountStatus s : values())
                    if (s.code == accountStatus)
                        return s;
                // An unknown code, such as 15, maps to CancelledHidden rather than None.
                return AccountStatus.CancelledHidden;
        }

        @Override
        public AccountStatus lookup(int code) {
                return fromCode(code);
        }
        /**
         * Static fields in an enum are initialized after its constants, so this is used only
         * inside methods.
         */
        private static final I18Nbase I = I18NBaseFactory.getI18N();
        @Override
        public String localizedName() {
                switch(this){
                case None:
                        return I.tr("Unset");
                case ContactRequest:
                        return I.tr("Contact Request");
                case WaitingForApproval:
                        return I.tr("Waiting for Approval");
                case Active:
                        return I.tr("Active");
                case Suspended:
                        return I.tr("Suspended");
                case CancelledHidden:
                        return I.tr("Cancelled/Hidden");
                // Reached only by a constant without its own case; all six constants currently
                // have one.
                default:
                        return I.tr("Unknown");
                }
        }
}
