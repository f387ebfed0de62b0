/*
 * Administrator levels stored as integer codes, each carrying a description translated once when
 * the enum loads. The order of the codes defines privilege: isAdmin treats any code at or above
 * EmailPrint's as an administrator.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;

/**
 * <h1><font color='red'>Do not change the codes! They appear in the database!</font></h1>
 */
public enum AdminType implements DBEnumeration<AdminType>{
        NotAnAdmin(0, I18NBaseFactory.I.tr("Not an admin")),
        NotLoggedIn(5, I18NBaseFactory.I.tr("Not Logged In")),
        EmailOnly(10, I18NBaseFactory.I.tr("Email only")),
        WebOnly(20, I18NBaseFactory.I.tr("Web Only")),
        EmailPrint(30, I18NBaseFactory.I.tr("Email/Print/Calendar")),
        Webmaster(60, I18NBaseFactory.I.tr("Webmaster/Event")),
        SuperUser(90, I18NBaseFactory.I.tr("Superuser"));

        private int code;
        private String description;

        AdminType(int c, String descr) {
                code = c;
                description = descr;
        }

        /**
         * Lists the four types offered to users, highest first, and leaves out NotLoggedIn,
         * EmailOnly and WebOnly.
         */
        public static AdminType[] UserVisibleAdminTypes() {
            return new AdminType[] { SuperUser, Webmaster, EmailPrint, AdminType.NotAnAdmin };
        }

        public static AdminType fromCode(int c) {
        	for(AdminType s : values())
        		if (s.code == c)
        			return s;
        	// Unknown codes fall back to the least privileged type.
        	return NotAnAdmin;
        }

        public int toCode() {
            return code;
        }
		
		@Override
		public AdminType lookup(int code){
			return fromCode(code);
		}

    public boolean isAdmin(){
        // Example: WebOnly is 20, below EmailPrint's 30, so it is not an admin; Webmaster, at 60,
        // is.
        return toCode() >= AdminType.EmailPrint.toCode();
    }

    @Override
    public String toString(){
        return description;
    }

    @Override
    public String localizedName() {
        return I18NBaseFactory.I.tr(description);
    }
}
