/*
 * Hash.crc(int algorithm, String data) for com.braririx.iviewercore.nativecode.Hash: the CRCs
 * that scripts ask for by CF.CRC_* index. Each char of the string is one byte (a binary string).
 *   0 CRC-8         poly 0x07,   init 0x00,   not reflected
 *   1 CRC-16        poly 0x8005, init 0x0000, reflected (ARC)
 *   2 CRC-16-CCITT  poly 0x1021, init 0xFFFF, not reflected
 *   3 CRC-16-Modbus poly 0x8005, init 0xFFFF, reflected
 *   4 CRC-32        poly 0x04C11DB7, init and final xor 0xFFFFFFFF, reflected
 *   5 CRC-32C       poly 0x1EDC6F41, init and final xor 0xFFFFFFFF, reflected
 */
#include <jni.h>
#include <stdint.h>

struct crc_spec { int width; uint32_t poly; uint32_t init; uint32_t xorout; int reflected; };

static const struct crc_spec specs[] = {
    { 8,  0x07,       0x00,       0x00,       0 },
    { 16, 0xA001,     0x0000,     0x0000,     1 },
    { 16, 0x1021,     0xFFFF,     0x0000,     0 },
    { 16, 0xA001,     0xFFFF,     0x0000,     1 },
    { 32, 0xEDB88320, 0xFFFFFFFF, 0xFFFFFFFF, 1 },
    { 32, 0x82F63B78, 0xFFFFFFFF, 0xFFFFFFFF, 1 },
};

static uint32_t crc(const struct crc_spec *s, const jchar *data, jsize length)
{
    uint32_t mask = s->width == 32 ? 0xFFFFFFFFu : (1u << s->width) - 1;
    uint32_t top = 1u << (s->width - 1);
    uint32_t value = s->init;
    for (jsize i = 0; i < length; i++) {
        uint32_t byte = data[i] & 0xFF;
        if (s->reflected) {
            value ^= byte;
            for (int bit = 0; bit < 8; bit++)
                value = (value & 1) ? (value >> 1) ^ s->poly : value >> 1;
        } else {
            value ^= byte << (s->width - 8);
            for (int bit = 0; bit < 8; bit++)
                value = (value & top) ? ((value << 1) ^ s->poly) & mask : (value << 1) & mask;
        }
    }
    return (value ^ s->xorout) & mask;
}

JNIEXPORT jint JNICALL Java_com_braririx_iviewercore_nativecode_Hash_crc(JNIEnv *env, jclass cls, jint algorithm, jstring text)
{
    if (text == NULL || algorithm < 0 || algorithm >= (jint) (sizeof specs / sizeof specs[0]))
        return 0;
    jsize length = (*env)->GetStringLength(env, text);
    const jchar *chars = (*env)->GetStringChars(env, text, NULL);
    if (chars == NULL)
        return 0;
    uint32_t value = crc(&specs[algorithm], chars, length);
    (*env)->ReleaseStringChars(env, text, chars);
    return (jint) value;
}
