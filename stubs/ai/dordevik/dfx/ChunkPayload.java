// Stand-in for the DFX engine's chunk payload (Anura SDK, native engine not served): one chunk of a measurement.
package ai.dordevik.dfx;

public class ChunkPayload {
    private final int chunkOrder;
    private final boolean lastChunk;
    private final long startTimeMs;
    private final long endTimeMs;
    private final int frameCount;

    public ChunkPayload(int chunkOrder, boolean lastChunk, long startTimeMs, long endTimeMs, int frameCount) {
        this.chunkOrder = chunkOrder;
        this.lastChunk = lastChunk;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.frameCount = frameCount;
    }

    public int getChunkOrder() {
        return chunkOrder;
    }

    public boolean isLastChunk() {
        return lastChunk;
    }
}
