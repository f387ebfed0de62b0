/*
 * Declares a text column whose non-null values must pass ValidationUtil.isValidPhone; null always
 * passes.
 */
package com.elrafen.db.spec;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.validation.CompositeValidator;
import com.elrafen.db.validation.Validator;
import com.elrafen.ondeck.util.ValidationUtil;

public class PhoneColumnSpec<T extends ManagedObject<T>> extends StringColumnSpec<T> {
	/**
	 * Every phone column shares this one stateless validator instance.
	 */
	private static Validator phoneValidator = new Validator() {
		@Override
		public boolean validate(Object value) {
			boolean result = false;

			if (value == null)
				result = true;
			else {
				String phone = value.toString();
				// Any non-null object is checked by its toString form.
				result = ValidationUtil.isValidPhone(phone);
			}
			return result;
		}
	};

	public PhoneColumnSpec(String name) {
		super(name, null, phoneValidator);
	}

	public PhoneColumnSpec(String name, String dflt, Validator v) {
		// The phone check applies, together with the given validator if any.
		super(name, dflt, v == null ? phoneValidator : new CompositeValidator(phoneValidator, v));
	}
}
