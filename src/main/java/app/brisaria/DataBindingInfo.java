/*
 * Empty class with no fields, methods or behaviour.
 */
package app.brisaria;

public class DataBindingInfo {}
