/*
 * Stand-in for the llama.cpp JNI library behind com.elsalin.pro.localai.LlamaNativeBridge.
 * llama.cpp and a language model are not available here, so this library loads nothing but
 * checks the model file (it must exist and start with the GGUF magic), and "generates" by
 * taking the prompt's last tagged block (for example <raw_speech_transcript>...</...>), or its
 * last non-empty line, tidying it (whitespace collapsed, first letter capitalised, closing
 * punctuation added) and handing it back word by word (one token per ASCII word or per non-ASCII
 * character) through TokenCallback, honouring maxTokens and nativeAbort.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

typedef struct {
    char *model_path;
    int n_ctx;
    int abort_flag;
    char *cached_prompt;
} slm_model;

static int backend_ready = 0;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000LL + ts.tv_nsec / 1000000LL;
}

static int is_gguf(const char *path) {
    FILE *f = fopen(path, "rb");
    char magic[4];
    int ok;
    if (!f) return 0;
    ok = fread(magic, 1, 4, f) == 4 && memcmp(magic, "GGUF", 4) == 0;
    fclose(f);
    return ok;
}

static char *dup_jstring(JNIEnv *env, jstring s) {
    const char *utf;
    char *copy;
    if (s == NULL) return NULL;
    utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (utf == NULL) return NULL;
    copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

/* Java String from standard UTF-8 bytes (NewStringUTF expects modified UTF-8). */
static jstring new_string_utf8(JNIEnv *env, const char *bytes, size_t len) {
    jclass string_cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, string_cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)len);
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jstring out;
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize)len, (const jbyte *)bytes);
    out = (jstring)(*env)->NewObject(env, string_cls, ctor, arr, charset);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, string_cls);
    return out;
}

/* The text inside the last <tag>...</tag> block, else the last non-empty line. */
static char *pick_source_text(const char *prompt) {
    const char *close = NULL, *p = prompt, *name_end, *open = NULL;
    char open_tag[80];
    size_t name_len;
    while ((p = strstr(p, "</")) != NULL) { close = p; p += 2; }
    if (close != NULL && (name_end = strchr(close + 2, '>')) != NULL &&
        (name_len = (size_t)(name_end - close - 2)) > 0 && name_len < sizeof(open_tag) - 3) {
        const char *q = prompt;
        snprintf(open_tag, sizeof(open_tag), "<%.*s>", (int)name_len, close + 2);
        while ((q = strstr(q, open_tag)) != NULL && q < close) { open = q; q += 1; }
        if (open != NULL) {
            const char *start = open + strlen(open_tag);
            return strndup(start, (size_t)(close - start));
        }
    }
    {
        const char *end = prompt + strlen(prompt), *line_end, *line_start;
        while (end > prompt && isspace((unsigned char)end[-1])) end--;
        line_end = end;
        line_start = line_end;
        while (line_start > prompt && line_start[-1] != '\n') line_start--;
        return strndup(line_start, (size_t)(line_end - line_start));
    }
}

/* Whitespace collapsed, first ASCII letter upper-cased, closing punctuation added. */
static char *tidy(const char *src) {
    size_t n = strlen(src), o = 0, i;
    char *out = malloc(n + 8);
    int pending_space = 0, capitalised = 0;
    for (i = 0; i < n; i++) {
        unsigned char c = (unsigned char)src[i];
        if (isspace(c)) { pending_space = o > 0; continue; }
        if (pending_space) { out[o++] = ' '; pending_space = 0; }
        if (!capitalised && isalpha(c)) { c = (unsigned char)toupper(c); }
        capitalised = 1;
        out[o++] = (char)c;
    }
    out[o] = '\0';
    if (o > 0) {
        unsigned char last = (unsigned char)out[o - 1];
        if (isalnum(last)) {
            out[o++] = '.';
        } else if (last >= 0x80 && o >= 3 && strcmp(out + o - 3, "\xe3\x80\x82") != 0 &&
                   strcmp(out + o - 3, "\xef\xbc\x81") != 0 && strcmp(out + o - 3, "\xef\xbc\x9f") != 0) {
            memcpy(out + o, "\xe3\x80\x82", 3); /* 。 */
            o += 3;
        }
        out[o] = '\0';
    }
    return out;
}

/* Length in bytes of the next token: a space plus an ASCII word, or one UTF-8 character. */
static size_t next_token_len(const char *s) {
    size_t i = 0;
    unsigned char c = (unsigned char)s[0];
    if (c >= 0x80) {
        i = 1;
        while ((((unsigned char)s[i]) & 0xC0) == 0x80) i++;
        return i;
    }
    if (c == ' ') i = 1;
    if ((unsigned char)s[i] >= 0x80) return i > 0 ? i : 1;
    while (s[i] != '\0' && s[i] != ' ' && (unsigned char)s[i] < 0x80) i++;
    return i > 0 ? i : 1;
}

JNIEXPORT void JNICALL
Java_com_elsalin_pro_localai_LlamaNativeBridge_nativeInitBackend(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    backend_ready = 1;
}

JNIEXPORT void JNICALL
Java_com_elsalin_pro_localai_LlamaNativeBridge_nativeFreeBackend(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    backend_ready = 0;
}

JNIEXPORT jlong JNICALL
Java_com_elsalin_pro_localai_LlamaNativeBridge_nativeLoadModel(
    JNIEnv *env, jclass cls, jstring model_path, jstring lora_path,
    jint n_ctx, jint n_threads, jboolean use_mmap) {
    char *path, *lora;
    slm_model *m;
    (void)cls; (void)n_threads; (void)use_mmap;
    if (!backend_ready) return 0;
    path = dup_jstring(env, model_path);
    lora = dup_jstring(env, lora_path);
    if (path == NULL || !is_gguf(path) || (lora != NULL && !is_gguf(lora))) {
        fprintf(stderr, "slm stub: cannot load model %s (lora %s)\n", path ? path : "(null)", lora ? lora : "none");
        free(path);
        free(lora);
        return 0;
    }
    free(lora);
    m = calloc(1, sizeof(slm_model));
    m->model_path = path;
    m->n_ctx = n_ctx;
    return (jlong)(intptr_t)m;
}

JNIEXPORT void JNICALL
Java_com_elsalin_pro_localai_LlamaNativeBridge_nativeUnloadModel(JNIEnv *env, jclass cls, jlong handle) {
    slm_model *m = (slm_model *)(intptr_t)handle;
    (void)env; (void)cls;
    if (m == NULL) return;
    free(m->model_path);
    free(m->cached_prompt);
    free(m);
}

JNIEXPORT void JNICALL
Java_com_elsalin_pro_localai_LlamaNativeBridge_nativeClearKvCache(JNIEnv *env, jclass cls, jlong handle) {
    slm_model *m = (slm_model *)(intptr_t)handle;
    (void)env; (void)cls;
    if (m == NULL) return;
    free(m->cached_prompt);
    m->cached_prompt = NULL;
}

JNIEXPORT void JNICALL
Java_com_elsalin_pro_localai_LlamaNativeBridge_nativeAbort(JNIEnv *env, jclass cls, jlong handle) {
    slm_model *m = (slm_model *)(intptr_t)handle;
    (void)env; (void)cls;
    if (m != NULL) __atomic_store_n(&m->abort_flag, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT jobject JNICALL
Java_com_elsalin_pro_localai_LlamaNativeBridge_nativeGenerate(
    JNIEnv *env, jclass cls, jlong handle, jstring system_prompt, jstring user_prompt,
    jint max_tokens, jfloat temperature, jboolean allow_prefix_cache, jobject callback) {
    slm_model *m = (slm_model *)(intptr_t)handle;
    jclass stats_cls = (*env)->FindClass(env, "com/elsalin/pro/localai/GenerateStats");
    jmethodID stats_ctor = (*env)->GetMethodID(env, stats_cls, "<init>",
                                               "(Ljava/lang/String;JJIZLjava/lang/String;)V");
    jclass cb_cls = (*env)->GetObjectClass(env, callback);
    jmethodID on_token = (*env)->GetMethodID(env, cb_cls, "onToken", "(Ljava/lang/String;)V");
    long long start = now_ms(), first = -1;
    char *user, *source, *answer;
    size_t pos = 0, emitted_bytes = 0;
    int tokens = 0, aborted = 0;
    jstring text, error = NULL;
    jobject stats;
    (void)cls; (void)system_prompt; (void)temperature;

    if (m == NULL) {
        error = (*env)->NewStringUTF(env, "model not loaded");
        return (*env)->NewObject(env, stats_cls, stats_ctor, (*env)->NewStringUTF(env, ""),
                                 (jlong)0, (jlong)0, (jint)0, JNI_FALSE, error);
    }
    __atomic_store_n(&m->abort_flag, 0, __ATOMIC_SEQ_CST);
    user = dup_jstring(env, user_prompt);
    source = pick_source_text(user ? user : "");
    answer = tidy(source);
    free(source);
    /* The prompt is kept as the reusable prefix only when the caller allows caching. */
    free(m->cached_prompt);
    m->cached_prompt = allow_prefix_cache ? user : NULL;
    if (!allow_prefix_cache) free(user);

    while (answer[pos] != '\0' && tokens < max_tokens) {
        size_t len;
        jstring piece;
        if (__atomic_load_n(&m->abort_flag, __ATOMIC_SEQ_CST)) { aborted = 1; break; }
        usleep(5000); /* one decode step */
        len = next_token_len(answer + pos);
        piece = new_string_utf8(env, answer + pos, len);
        if (first < 0) first = now_ms();
        (*env)->CallVoidMethod(env, callback, on_token, piece);
        (*env)->DeleteLocalRef(env, piece);
        if ((*env)->ExceptionCheck(env)) { free(answer); return NULL; }
        pos += len;
        emitted_bytes = pos;
        tokens++;
    }
    text = new_string_utf8(env, answer, emitted_bytes);
    free(answer);
    stats = (*env)->NewObject(env, stats_cls, stats_ctor, text,
                              (jlong)(first < 0 ? 0 : first - start), (jlong)(now_ms() - start),
                              (jint)tokens, aborted ? JNI_TRUE : JNI_FALSE, error);
    return stats;
}
