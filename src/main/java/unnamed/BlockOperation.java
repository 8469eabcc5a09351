package unnamed;

/**
 * One step over an input and an output block.
 */
interface BlockOperation {
    void process(byte[] input, byte[] output);
}
