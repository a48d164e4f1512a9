package sisc.interpreter;

/**
 * Stand-in for SISC's AppContext (the SISC Scheme interpreter is not served): the app only
 * declares a field of this type.
 */
public class AppContext {
}
