/*
 * Describes an integer column whose default is a required AccountStatusMobile value. The
 * constructor throws on null, so getDefaultValue always returns the value given and
 * hasDefaultValue always reports true.
 */
package com.elrafen.ondeck.db.spec;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.ondeck.db.entities.AccountStatusMobile;

public class AccountStatusColumnSpec<T extends ManagedObject<T>> extends IntColumnSpec<T> {
	private AccountStatusMobile defaultValue; 
	
	public AccountStatusColumnSpec(String name, AccountStatusMobile value) {
		super(name);
		if (value == null) {
			throw new RuntimeException("Account Status MUST NOT BE NULL");
		}
		defaultValue = value;
	}
	
	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}
	
	@Override
	public boolean hasDefaultValue() {
		return true;
	}
}
