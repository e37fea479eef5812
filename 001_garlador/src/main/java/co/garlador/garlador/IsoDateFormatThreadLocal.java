/*
 * Builds a new IsoDateFormat on each thread's first get, so each thread works on its own instance.
 */
package co.garlador.garlador;

/**
 * Supplies one IsoDateFormat per thread.
 */
final class IsoDateFormatThreadLocal extends ThreadLocal<IsoDateFormat> {
    protected IsoDateFormat createInstance() {
        return new IsoDateFormat();
    }

    @Override
    protected IsoDateFormat initialValue() {
        return createInstance();
    }
}
