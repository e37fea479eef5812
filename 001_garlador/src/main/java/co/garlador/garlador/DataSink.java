package co.garlador.garlador;

import java.util.Map;

/**
 * Receives the debug data DebugLogger collects.
 */
interface DataSink {
    void submitDebugData(Map<String, Object> data);
}
