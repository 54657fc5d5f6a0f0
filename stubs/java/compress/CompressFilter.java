// Stand-in for the image compressor's filter (the compressor is not served by a registry): see
// ImageCompressor.
package compress;

public interface CompressFilter {
    /** False passes the file on as it is. */
    boolean apply(String path);
}
