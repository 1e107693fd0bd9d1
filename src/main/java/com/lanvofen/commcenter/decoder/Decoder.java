/*
 * Turns raw socket chunks into frames; OnLineManager resets it after connecting.
 */
package com.lanvofen.commcenter.decoder;

public interface Decoder {

    void decode(byte[] data, int len);

    void reset();
}
