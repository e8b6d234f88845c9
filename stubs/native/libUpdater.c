/*
 * Stand-in for libUpdater, the maker's native update library (not in the repository). It gives
 * com.sellanix.conexionmovilsube.Updater its three natives and does its work only through
 * Updater's own Java methods (connectUpdate, connectionError, disconnectUpdate, flushRx, write,
 * isNewDataAvailables, read, logPrint, newAppVersion, updateFirmware).
 *
 * setAppVersion(v)          the app's version (Updater's constructor). The library serves the
 *                           last Updater that called it and starts afresh for it.
 * setParametros(fw, t, a, b) the reader's firmware version, terminal id and two hardware bytes.
 * procesar()                one round (Updater.run calls it again and again), then a pause:
 *
 * Protocol with the update server, one UDP datagram each way, integers little-endian:
 *   'Q' app i32, firmware i32, terminal i32, hw a u8, hw b u8     query (15 bytes)
 *   'A' app i32, firmware i32, length i32                         newest app version, newest
 *                                                                 firmware version and its image
 *                                                                 length (0: no image) (13 bytes)
 *   'F' offset i32                                                asks for the image from offset
 *   'D' offset i32, bytes                                         at most 1024 bytes of the image
 * Each answer is waited for through three isNewDataAvailables calls (UdpConnection's receive
 * timeout each); without one the round ends with connectionError (next host).
 * An app version above setAppVersion's is told once (newAppVersion). A firmware version above
 * the reader's, with an image, is fetched whole and handed to updateFirmware once per version.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define POLL_SECONDS 30
#define CHUNK 1024
#define TRIES 3

static jobject current;            /* global ref of the Updater served */
static volatile jint app_version;
static volatile jint reader_version, terminal_id, hw_a, hw_b;
static jint told_app;              /* app version already told, 0 none */
static jint tried_firmware;        /* firmware version already handed over, 0 none */

static void pause_seconds(int s) {
    struct timespec t = { s, 0 };
    nanosleep(&t, NULL);
}

static void put32(unsigned char *p, jint v) {
    p[0] = (unsigned char) v;
    p[1] = (unsigned char) (v >> 8);
    p[2] = (unsigned char) (v >> 16);
    p[3] = (unsigned char) (v >> 24);
}

static jint get32(const unsigned char *p) {
    return (jint) ((unsigned) p[0] | (unsigned) p[1] << 8 | (unsigned) p[2] << 16 | (unsigned) p[3] << 24);
}

static jmethodID method(JNIEnv *env, jobject self, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return m;
}

static void log_print(JNIEnv *env, jobject self, const char *text, int type) {
    jstring s = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, self, method(env, self, "logPrint", "(Ljava/lang/String;I)V"), s, type);
    (*env)->DeleteLocalRef(env, s);
}

static int send_bytes(JNIEnv *env, jobject self, const unsigned char *bytes, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) bytes);
    jboolean ok = (*env)->CallBooleanMethod(env, self, method(env, self, "write", "([B)Z"), a);
    (*env)->DeleteLocalRef(env, a);
    return ok;
}

/* The next datagram of the given type with at least min bytes, copied to out; its length or 0. */
static int receive(JNIEnv *env, jobject self, char type, int min, unsigned char *out, int cap) {
    jmethodID available = method(env, self, "isNewDataAvailables", "()Z");
    jmethodID read = method(env, self, "read", "([B)I");
    jbyteArray a = (*env)->NewByteArray(env, cap);
    int n = 0;
    for (int i = 0; i < TRIES && n == 0 && !(*env)->ExceptionCheck(env); i++) {
        if (!(*env)->CallBooleanMethod(env, self, available)) continue;
        int got = (*env)->CallIntMethod(env, self, read, a);
        if (got < min) continue;
        (*env)->GetByteArrayRegion(env, a, 0, got, (jbyte *) out);
        if (out[0] == (unsigned char) type) n = got;
    }
    (*env)->DeleteLocalRef(env, a);
    return n;
}

/* Fetches the whole image; a new byte[] or NULL. */
static jbyteArray fetch_image(JNIEnv *env, jobject self, jint length) {
    unsigned char request[5], answer[5 + CHUNK];
    jbyteArray image = (*env)->NewByteArray(env, length);
    jint offset = 0;
    while (image != NULL && offset < length) {
        request[0] = 'F';
        put32(request + 1, offset);
        int n = send_bytes(env, self, request, sizeof request)
                ? receive(env, self, 'D', 6, answer, sizeof answer) : 0;
        if (n == 0 || get32(answer + 1) != offset || n - 5 > length - offset) {
            log_print(env, self, "Imagen de firmware incompleta", 0);
            (*env)->DeleteLocalRef(env, image);
            return NULL;
        }
        (*env)->SetByteArrayRegion(env, image, offset, n - 5, (const jbyte *) answer + 5);
        offset += n - 5;
    }
    return image;
}

JNIEXPORT void JNICALL Java_com_sellanix_conexionmovilsube_Updater_setAppVersion(JNIEnv *env, jobject self, jint version) {
    if (current != NULL) (*env)->DeleteGlobalRef(env, current);
    current = (*env)->NewGlobalRef(env, self);
    app_version = version;
    told_app = 0;
    tried_firmware = 0;
}

JNIEXPORT void JNICALL Java_com_sellanix_conexionmovilsube_Updater_setParametros(JNIEnv *env, jobject self,
        jint firmware, jint terminal, jint a, jint b) {
    reader_version = firmware;
    terminal_id = terminal;
    hw_a = a;
    hw_b = b;
}

JNIEXPORT void JNICALL Java_com_sellanix_conexionmovilsube_Updater_procesar(JNIEnv *env, jobject self) {
    /* An Updater replaced by a newer one only waits. */
    if (!(*env)->IsSameObject(env, self, current)) {
        pause_seconds(POLL_SECONDS);
        return;
    }
    unsigned char query[15], answer[13];
    if (!(*env)->CallBooleanMethod(env, self, method(env, self, "connectUpdate", "()Z"))) {
        (*env)->CallVoidMethod(env, self, method(env, self, "connectionError", "()V"));
        pause_seconds(POLL_SECONDS);
        return;
    }
    (*env)->CallVoidMethod(env, self, method(env, self, "flushRx", "()V"));
    query[0] = 'Q';
    put32(query + 1, app_version);
    put32(query + 5, reader_version);
    put32(query + 9, terminal_id);
    query[13] = (unsigned char) hw_a;
    query[14] = (unsigned char) hw_b;
    if (!send_bytes(env, self, query, sizeof query) || !receive(env, self, 'A', sizeof answer, answer, sizeof answer)) {
        log_print(env, self, "Sin respuesta del servidor de actualizacion", 0);
        (*env)->CallVoidMethod(env, self, method(env, self, "connectionError", "()V"));
    } else {
        jint app = get32(answer + 1), firmware = get32(answer + 5), length = get32(answer + 9);
        if (app > app_version && app != told_app) {
            told_app = app;
            (*env)->CallVoidMethod(env, self, method(env, self, "newAppVersion", "()V"));
        }
        if (!(*env)->ExceptionCheck(env) && length > 0 && firmware > reader_version && firmware != tried_firmware) {
            jbyteArray image = fetch_image(env, self, length);
            if (image != NULL) {
                tried_firmware = firmware;
                (*env)->CallVoidMethod(env, self, method(env, self, "disconnectUpdate", "()V"));
                (*env)->CallBooleanMethod(env, self, method(env, self, "updateFirmware", "([B)Z"), image);
                (*env)->DeleteLocalRef(env, image);
            }
        }
    }
    if ((*env)->ExceptionCheck(env)) return;
    (*env)->CallVoidMethod(env, self, method(env, self, "disconnectUpdate", "()V"));
    pause_seconds(POLL_SECONDS);
}
