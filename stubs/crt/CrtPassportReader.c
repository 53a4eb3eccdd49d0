/*
 * STAND-IN for the CRT passport scanner's native library (libCrtPassportReader.so). The scanner
 * is a device and can't be had here: this library acts as one would, with the document on the
 * glass being a text file that holds the scanner's dump line
 * (IDType=P,Country=DZA,Name=...,IDNo=...,Birth=...,Expire=...,MrzCode=...):
 * CRT/document.txt, or the path in the environment variable CRT_DOCUMENT. The images it "takes"
 * are a small blank JPEG.
 * Build: gcc -shared -fPIC -o CRT/libCrtPassportReader.so stubs/crt/CrtPassportReader.c
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ERR_NOT_INIT -100
#define ERR_INVALID_PARAMS -101
#define ERR_READ_CHIP -105
#define ERR_NO_CARD -110
#define ERR_MRZ_WRONG -112
#define DUMP_SIZE 65536

static int initialised = 0;
static char last_error[512] = "";
static char capture_dir[256] = "";

/* A blank 8x8 JPEG. */
static const unsigned char BLANK_JPEG[] = {
    0xff,0xd8,0xff,0xe0,0x00,0x10,0x4a,0x46,0x49,0x46,0x00,0x01,0x02,0x00,0x00,0x01,
    0x00,0x01,0x00,0x00,0xff,0xdb,0x00,0x43,0x00,0x08,0x06,0x06,0x07,0x06,0x05,0x08,
    0x07,0x07,0x07,0x09,0x09,0x08,0x0a,0x0c,0x14,0x0d,0x0c,0x0b,0x0b,0x0c,0x19,0x12,
    0x13,0x0f,0x14,0x1d,0x1a,0x1f,0x1e,0x1d,0x1a,0x1c,0x1c,0x20,0x24,0x2e,0x27,0x20,
    0x22,0x2c,0x23,0x1c,0x1c,0x28,0x37,0x29,0x2c,0x30,0x31,0x34,0x34,0x34,0x1f,0x27,
    0x39,0x3d,0x38,0x32,0x3c,0x2e,0x33,0x34,0x32,0xff,0xc0,0x00,0x0b,0x08,0x00,0x08,
    0x00,0x08,0x01,0x01,0x11,0x00,0xff,0xc4,0x00,0x1f,0x00,0x00,0x01,0x05,0x01,0x01,
    0x01,0x01,0x01,0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x01,0x02,0x03,0x04,
    0x05,0x06,0x07,0x08,0x09,0x0a,0x0b,0xff,0xc4,0x00,0xb5,0x10,0x00,0x02,0x01,0x03,
    0x03,0x02,0x04,0x03,0x05,0x05,0x04,0x04,0x00,0x00,0x01,0x7d,0x01,0x02,0x03,0x00,
    0x04,0x11,0x05,0x12,0x21,0x31,0x41,0x06,0x13,0x51,0x61,0x07,0x22,0x71,0x14,0x32,
    0x81,0x91,0xa1,0x08,0x23,0x42,0xb1,0xc1,0x15,0x52,0xd1,0xf0,0x24,0x33,0x62,0x72,
    0x82,0x09,0x0a,0x16,0x17,0x18,0x19,0x1a,0x25,0x26,0x27,0x28,0x29,0x2a,0x34,0x35,
    0x36,0x37,0x38,0x39,0x3a,0x43,0x44,0x45,0x46,0x47,0x48,0x49,0x4a,0x53,0x54,0x55,
    0x56,0x57,0x58,0x59,0x5a,0x63,0x64,0x65,0x66,0x67,0x68,0x69,0x6a,0x73,0x74,0x75,
    0x76,0x77,0x78,0x79,0x7a,0x83,0x84,0x85,0x86,0x87,0x88,0x89,0x8a,0x92,0x93,0x94,
    0x95,0x96,0x97,0x98,0x99,0x9a,0xa2,0xa3,0xa4,0xa5,0xa6,0xa7,0xa8,0xa9,0xaa,0xb2,
    0xb3,0xb4,0xb5,0xb6,0xb7,0xb8,0xb9,0xba,0xc2,0xc3,0xc4,0xc5,0xc6,0xc7,0xc8,0xc9,
    0xca,0xd2,0xd3,0xd4,0xd5,0xd6,0xd7,0xd8,0xd9,0xda,0xe1,0xe2,0xe3,0xe4,0xe5,0xe6,
    0xe7,0xe8,0xe9,0xea,0xf1,0xf2,0xf3,0xf4,0xf5,0xf6,0xf7,0xf8,0xf9,0xfa,0xff,0xda,
    0x00,0x08,0x01,0x01,0x00,0x00,0x3f,0x00,0xf7,0xfa,0xff,0xd9
};

static int fail(int code, const char *message) {
    snprintf(last_error, sizeof last_error, "%s", message);
    return code;
}

#define REQUIRE_INIT() if (!initialised) return fail(ERR_NOT_INIT, "reader not initialised")

static const char *document_path(void) {
    const char *path = getenv("CRT_DOCUMENT");
    return path && *path ? path : "CRT/document.txt";
}

/* Reads the document on the glass into dump; 0 when there is none. */
static int read_document(char *dump, size_t size) {
    FILE *f = fopen(document_path(), "r");
    if (!f) return 0;
    size_t n = fread(dump, 1, size - 1, f);
    fclose(f);
    while (n > 0 && (dump[n - 1] == '\n' || dump[n - 1] == '\r')) n--;
    dump[n] = '\0';
    return 1;
}

/* Copies the value of key (up to the next comma) from the dump into value. */
static void field(const char *dump, const char *key, char *value, size_t size) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "%s=", key);
    value[0] = '\0';
    for (const char *p = strstr(dump, pattern); p; p = strstr(p + 1, pattern)) {
        if (p == dump || p[-1] == ',') {
            p += strlen(pattern);
            size_t n = strcspn(p, ",");
            if (n >= size) n = size - 1;
            memcpy(value, p, n);
            value[n] = '\0';
            return;
        }
    }
}

static int write_jpeg(const char *path) {
    FILE *f = fopen(path, "wb");
    if (!f) return fail(ERR_INVALID_PARAMS, "cannot write the image file");
    fwrite(BLANK_JPEG, 1, sizeof BLANK_JPEG, f);
    fclose(f);
    return 0;
}

int CrtReaderInit(int *params) {
    (void) params;
    initialised = 1;
    last_error[0] = '\0';
    return 0;
}

int CrtReaderUnInit(void) {
    initialised = 0;
    return 0;
}

int CrtReaderCheckCard(int *cardStatus, int *detectionMethod) {
    REQUIRE_INIT();
    char dump[DUMP_SIZE];
    int present = read_document(dump, sizeof dump);
    *cardStatus = present ? 1 : 0;
    *detectionMethod = present ? 2 : 0;
    return 0;
}

int CrtReaderRecogCard(int mode, int saveOptions, char *buffer) {
    (void) mode; (void) saveOptions;
    REQUIRE_INIT();
    char dump[DUMP_SIZE], type[16];
    if (!read_document(dump, sizeof dump)) return fail(ERR_NO_CARD, "no document on the glass");
    field(dump, "IDType", type, sizeof type);
    if (strcmp(type, "DL") == 0) {
        /* It writes what it read of the page, with the licence number line it took for an MRZ. */
        char number[64];
        field(dump, "IDNo", number, sizeof number);
        snprintf(buffer, DUMP_SIZE, "%s,MrzCode=%s", dump, number);
        return fail(ERR_MRZ_WRONG, "the document has no MRZ");
    }
    strcpy(buffer, dump);
    return 0;
}

int CrtReaderRecogDLCard(int saveOptions, char *buffer) {
    (void) saveOptions;
    REQUIRE_INIT();
    char dump[DUMP_SIZE];
    if (!read_document(dump, sizeof dump)) return fail(ERR_NO_CARD, "no document on the glass");
    strcpy(buffer, dump);
    return 0;
}

/* The chip opens only to the number of the document on the glass. */
static int open_chip(const char *cardNo, char *dump) {
    char number[64];
    REQUIRE_INIT();
    if (!read_document(dump, DUMP_SIZE)) return fail(ERR_NO_CARD, "no document on the glass");
    field(dump, "IDNo", number, sizeof number);
    if (!cardNo || strcmp(cardNo, number) != 0) return fail(ERR_READ_CHIP, "chip access refused");
    return 0;
}

int CrtReaderReadDGCardInfo(const char *cardNo, const char *birthDate, const char *expiryDate, char *buffer) {
    (void) birthDate; (void) expiryDate;
    char dump[DUMP_SIZE];
    int result = open_chip(cardNo, dump);
    if (result == 0) strcpy(buffer, dump);
    return result;
}

int CrtReaderReadDGCardPic(const char *cardNo, const char *birthDate, const char *expiryDate, char *buffer) {
    (void) birthDate; (void) expiryDate;
    char dump[DUMP_SIZE], path[512];
    int result = open_chip(cardNo, dump);
    if (result != 0) return result;
    snprintf(path, sizeof path, "%s/DG2.jpg", capture_dir[0] ? capture_dir : ".");
    result = write_jpeg(path);
    if (result == 0) strcpy(buffer, path);
    return result;
}

int CrtReaderCaptureAll(int type, int mode, const char *savePath) {
    (void) type; (void) mode;
    REQUIRE_INIT();
    if (!savePath || !*savePath) return fail(ERR_INVALID_PARAMS, "no save path");
    return write_jpeg(savePath);
}

int CrtReaderAcquire(int saveOptions, const char *cacheDir) {
    static const char *names[] = {"Face.jpg", "VL.jpg", "UV.jpg", "IR.jpg"};
    char path[512];
    REQUIRE_INIT();
    if (!cacheDir || !*cacheDir) return fail(ERR_INVALID_PARAMS, "no cache directory");
    for (int bit = 0; bit < 4; bit++) {
        if (saveOptions & (1 << bit)) {
            snprintf(path, sizeof path, "%s/%s", cacheDir, names[bit]);
            int result = write_jpeg(path);
            if (result != 0) return result;
        }
    }
    return 0;
}

int CrtReaderSetCaptureDir(const char *directory) {
    REQUIRE_INIT();
    if (!directory) return fail(ERR_INVALID_PARAMS, "no directory");
    snprintf(capture_dir, sizeof capture_dir, "%s", directory);
    return 0;
}

int CrtReaderGetCaptureDir(char *buffer) {
    REQUIRE_INIT();
    strcpy(buffer, capture_dir);
    return 0;
}

int CrtReaderCloseRFField(void) {
    REQUIRE_INIT();
    return 0;
}

const char *CrtReaderGetLastError(void) {
    return last_error;
}
