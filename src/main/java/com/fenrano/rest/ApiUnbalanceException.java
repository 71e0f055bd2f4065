/*
 * Checked exception that adds no fields, message or constructors of its own.
 */
package com.fenrano.rest;

public class ApiUnbalanceException extends Exception {

	private static final long serialVersionUID = 8492931500223945976L;

}
