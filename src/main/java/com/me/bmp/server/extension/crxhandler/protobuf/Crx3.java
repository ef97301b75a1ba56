/*
 * Reads two CRX3 header messages straight from the protobuf wire format with CodedInputStream,
 * keeping only the one bytes field each needs. CrxFileHeader.parseFrom extracts
 * signed_header_data. Those bytes are then passed to SignedData.parseFrom to get crx_id. Getters
 * return an empty ByteString when a field is absent, and hasCrxId tells absence apart from an
 * empty value.
 */
package com.me.bmp.server.extension.crxhandler.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

/**
 * The CRX3 header messages (crx3.proto, proto2): CrxFileHeader with signed_header_data (field
 * 10000) and SignedData with crx_id (field 1). Other fields are skipped.
 */
public final class Crx3 {

    private Crx3() {
    }

    /** The value of the last bytes field with this number, or null if the message has none. */
    private static ByteString readBytesField(CodedInputStream in, int fieldNumber) throws IOException {
        ByteString value = null;
        // readTag returns 0 at the end of input, which ends the loop.
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            // Both the field number and the length-delimited wire type must match. A field with
            // that number but another wire type is skipped.
            if (WireFormat.getTagFieldNumber(tag) == fieldNumber && WireFormat.getTagWireType(tag) == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
                // A later occurrence overwrites an earlier one, so the last value wins.
                value = in.readBytes();
            } else if (!in.skipField(tag)) {
                break;
            }
        }
        return value;
    }

    public static final class CrxFileHeader {
        private ByteString signedHeaderData;

        public static CrxFileHeader parseFrom(byte[] data) throws IOException {
            CrxFileHeader header = new CrxFileHeader();
            header.signedHeaderData = readBytesField(CodedInputStream.newInstance(data), 10000);
            return header;
        }

        public ByteString getSignedHeaderData() {
            return signedHeaderData == null ? ByteString.EMPTY : signedHeaderData;
        }
    }

    public static final class SignedData {
        private ByteString crxId;

        public static SignedData parseFrom(ByteString data) throws IOException {
            SignedData signedData = new SignedData();
            signedData.crxId = readBytesField(data.newCodedInput(), 1);
            return signedData;
        }

        public boolean hasCrxId() {
            return crxId != null;
        }

        public ByteString getCrxId() {
            return crxId == null ? ByteString.EMPTY : crxId;
        }
    }
}
