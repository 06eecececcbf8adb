package com.evrivio.panda.validator;

/**
 * Interface implemented by each class whos responsible for validate screen fields.
 * Everytime one of the EditText of a bloc has to be validated,
 * a validator implementing this interface must be created.
 *
 */
public interface IFormValidator
{
	/**
	 * Returns whether the fields checked by this validator are valid; implementations decide what
	 * counts as valid.
	 */
	public boolean validate();
}
