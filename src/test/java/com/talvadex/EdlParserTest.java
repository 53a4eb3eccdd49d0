/*
 * Builds small DG11 and DG6 byte groups by hand with the tlv helper and checks the JSON that the
 * eDL parsers produce from them. The cases are an unexpected entry tag inside a category list and
 * one face record holding two images.
 */
package com.talvadex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvadex.edl.Dg11Parser;
import com.talvadex.edl.Dg6Parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.junit.jupiter.api.Test;

/**
 * The eDL parsers on groups that hold more than the stand-in licence: a category entry of another
 * tag before the expected ones, and a face record with two faces.
 */
class EdlParserTest {

    /**
     * Reads the parsers' JSON strings back into trees for path lookups.
     */
    final ObjectMapper mapper = new ObjectMapper();

    @Test
    void dg11SkipsAnEntryOfAnotherTag() throws Exception {
        // Inside 6D/7F63, an 88 element comes before the 87 category "B;from;to". The parser must
        // skip it and count one category, although the 02 element holds 2.
        byte[] dg11 = tlv(0x6D, tlv(0x7F63, tlv(0x02, new byte[] {2}), tlv(0x88, new byte[] {0}),
                tlv(0x87, "B;20200101;20300101".getBytes(StandardCharsets.US_ASCII))));
        JsonNode json = mapper.readTree(Dg11Parser.toJson(dg11));
        assertEquals(1, json.path("categoriesCount").asInt());
        assertEquals("B", json.path("categories").path(0).path("category").asText());
    }

    @Test
    void dg6KeepsEachFaceOfARecord() throws Exception {
        // Minimal byte arrays bracketed by the JPEG markers FF D8 and FF D9, with different
        // lengths so the two faces can be told apart.
        byte[] first = {(byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, (byte) 0xD9};
        byte[] second = {(byte) 0xFF, (byte) 0xD8, 2, 2, (byte) 0xFF, (byte) 0xD9};
        byte[] record = new FaceInfo(List.of(face(first), face(second))).getEncoded();
        // The record sits in 5F2E inside 7F60 inside 7F61 under 75, with a record count of 1.
        // faceCount counts images, so it gives 2.
        byte[] dg6 = tlv(0x75, tlv(0x7F61, tlv(0x02, new byte[] {1}), tlv(0x7F60, tlv(0x5F2E, record))));
        JsonNode json = mapper.readTree(Dg6Parser.toJson(dg6));
        assertEquals(2, json.path("faceCount").asInt());
        assertEquals(Base64.getEncoder().encodeToString(first), json.path("faces").path(0).path("imageBase64").asText());
        assertEquals(Base64.getEncoder().encodeToString(second), json.path("faces").path(1).path("imageBase64").asText());
    }

    static FaceImageInfo face(byte[] jpeg) throws Exception {
        // Every attribute is unspecified or zero except the 60 by 80 size and the JPEG data type;
        // the given length matches the stream.
        return new FaceImageInfo(Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                FaceImageInfo.HAIR_COLOR_UNSPECIFIED, FaceImageInfo.EXPRESSION_UNSPECIFIED, new int[3], new int[3],
                FaceImageInfo.FACE_IMAGE_TYPE_BASIC, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, new FaceImageInfo.FeaturePoint[0], 60, 80,
                new ByteArrayInputStream(jpeg), jpeg.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
    }

    /** BER-TLV with a short length, and a two-byte tag above 0xFF. */
    static byte[] tlv(int tag, byte[]... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // out.write keeps only the low 8 bits, so 0x7F63 goes out as 7F, then 63.
        if (tag > 0xFF) out.write(tag >> 8);
        out.write(tag);
        int length = 0;
        for (byte[] value : values) length += value.length;
        // A single length byte is valid BER only below 128, and every value in these tests stays
        // under that; for example, tlv(0x02, {2}) gives 02 01 02.
        out.write(length);
        for (byte[] value : values) out.writeBytes(value);
        return out.toByteArray();
    }
}
