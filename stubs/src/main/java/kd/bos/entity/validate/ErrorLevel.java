// Stand-in for the platform's message level: an error takes the record out of the operation, a warning does not.
package kd.bos.entity.validate;

public enum ErrorLevel {
	Error, Warning
}
