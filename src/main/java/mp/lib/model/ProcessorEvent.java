package mp.lib.model;

/**
 * An event handed to a payment processor.
 */
public class ProcessorEvent {
}
