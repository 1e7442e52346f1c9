/*
 * Thrown when the native transport session cannot be opened.
 */
package fi.rallanix.session

class SensitiveTransportOpenException(message: String) : Exception(message)
