package com.elrafen.db.spec;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.validation.CompositeValidator;
import com.elrafen.db.validation.Validator;
import com.elrafen.ondeck.util.ValidationUtil;

/**
 * String column whose non-null values must be valid email addresses.
 */
public class EmailColumnSpec<T extends ManagedObject<T>> extends StringColumnSpec<T> {
	/**
	 * Null passes so an empty email column is allowed; other values are checked as text.
	 */
	private static Validator emailValidator = new Validator() {
		@Override
		public boolean validate(Object value) {
			boolean result = false;

			if (value == null)
				result = true;
			else {
				String email = value.toString();
				result = ValidationUtil.isValidEmail(email);
			}
			return result;
		}
	};

	public EmailColumnSpec(String name) {
		super(name, null, emailValidator);
	}

	public EmailColumnSpec(String name, String dflt, Validator v) {
		// The email check applies, together with the given validator if any.
		super(name, dflt, v == null ? emailValidator : new CompositeValidator(emailValidator, v));
	}

}
