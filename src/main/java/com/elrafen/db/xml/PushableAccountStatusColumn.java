/*
 * Account-status column spec marked as a PushableColumn; the constructor passes the name and
 * default to AccountStatusColumnSpec unchanged.
 */
package com.elrafen.db.xml;

import com.elrafen.db.ManagedObject;
import com.elrafen.ondeck.db.entities.AccountStatusMobile;
import com.elrafen.ondeck.db.spec.AccountStatusColumnSpec;

public class PushableAccountStatusColumn<T extends ManagedObject<T>> extends AccountStatusColumnSpec<T> implements PushableColumn {
    public PushableAccountStatusColumn(String name, AccountStatusMobile dfltValue) {
        super(name, dfltValue);
    }
    
}
