/*
 * JNI side of com.elsalin.rime.RimeBridge over librime's C API (rime_get_api()).
 * One input session is kept for typing; candidate probing runs in a second session so it
 * leaves the typing composition alone. RimeBridge serialises every call.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <pthread.h>
#include <rime_api.h>

/* librime keeps one global service: every entry point below runs under this lock. */
static pthread_mutex_t rime_lock = PTHREAD_MUTEX_INITIALIZER;
static RimeApi *rime = NULL;
static RimeSessionId session = 0;
static RimeSessionId probe_session = 0;
static int rime_started = 0;
static char shared_dir[1024];
static char user_dir[1024];
/* "levers" brings the deployment tasks (installation_update, schema_update...). */
static const char *modules[] = {"default", "levers", NULL};

static jbyteArray to_bytes(JNIEnv *env, const char *text) {
    jsize len = text ? (jsize) strlen(text) : 0;
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out && len > 0) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) text);
    return out;
}

static jstring to_string(JNIEnv *env, const char *text) {
    return (*env)->NewStringUTF(env, text ? text : "");
}

/* Copies a Java string or byte array into a NUL-terminated C string (caller frees). */
static char *dup_jstring(JNIEnv *env, jstring s) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static char *dup_jbytes(JNIEnv *env, jbyteArray bytes) {
    jsize len = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
    char *copy = malloc((size_t) len + 1);
    if (len > 0) (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) copy);
    copy[len] = '\0';
    return copy;
}

static int file_exists(const char *dir, const char *name, const char *suffix) {
    char path[2048];
    struct stat st;
    snprintf(path, sizeof(path), "%s/%s%s", dir, name, suffix);
    return stat(path, &st) == 0;
}

/* A schema can be selected once its compiled config sits in a build directory. */
static int schema_deployed(const char *schema_id) {
    char dir[1100];
    snprintf(dir, sizeof(dir), "%s/build", user_dir);
    if (file_exists(dir, schema_id, ".schema.yaml")) return 1;
    snprintf(dir, sizeof(dir), "%s/build", shared_dir);
    return file_exists(dir, schema_id, ".schema.yaml");
}

static RimeSessionId ensure_session(RimeSessionId *id) {
    if (!rime || !rime_started) return 0;
    if (*id == 0 || !rime->find_session(*id)) *id = rime->create_session();
    return *id;
}

/* Reads the pending commit text; NULL when nothing was committed. */
static jbyteArray take_commit_bytes(JNIEnv *env) {
    RIME_STRUCT(RimeCommit, commit);
    jbyteArray out = NULL;
    if (session && rime->get_commit(session, &commit)) {
        if (commit.text && commit.text[0]) out = to_bytes(env, commit.text);
        rime->free_commit(&commit);
    }
    return out;
}

static jstring take_commit_string(JNIEnv *env) {
    RIME_STRUCT(RimeCommit, commit);
    jstring out = NULL;
    if (session && rime->get_commit(session, &commit)) {
        if (commit.text && commit.text[0]) out = to_string(env, commit.text);
        rime->free_commit(&commit);
    }
    return out;
}

/* Candidate rows "text\tcomment" (comment part only when present), from the first candidate on. */
static int collect_rows(RimeSessionId id, int max, char ***rows_out, int with_comment) {
    RimeCandidateListIterator it = {0};
    char **rows = calloc(max > 0 ? (size_t) max : 1, sizeof(char *));
    int n = 0;
    if (id && max > 0 && rime->candidate_list_begin(id, &it)) {
        while (n < max && rime->candidate_list_next(&it)) {
            const char *text = it.candidate.text ? it.candidate.text : "";
            const char *comment = it.candidate.comment;
            if (with_comment && comment && comment[0]) {
                size_t len = strlen(text) + strlen(comment) + 2;
                rows[n] = malloc(len);
                snprintf(rows[n], len, "%s\t%s", text, comment);
            } else {
                rows[n] = strdup(text);
            }
            n++;
        }
        rime->candidate_list_end(&it);
    }
    *rows_out = rows;
    return n;
}

static void free_rows(char **rows, int n) {
    for (int i = 0; i < n; i++) free(rows[i]);
    free(rows);
}

static jobjectArray rows_to_byte_arrays(JNIEnv *env, char **rows, int n) {
    jclass cls = (*env)->FindClass(env, "[B");
    jobjectArray out = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int i = 0; i < n; i++) {
        jbyteArray b = to_bytes(env, rows[i]);
        (*env)->SetObjectArrayElement(env, out, i, b);
        (*env)->DeleteLocalRef(env, b);
    }
    return out;
}

/* Sends plain key characters one by one (no key-sequence syntax). */
static void send_text(RimeSessionId id, const char *keys) {
    for (const unsigned char *p = (const unsigned char *) keys; *p; p++) {
        rime->process_key(id, *p, 0);
    }
}

/* Candidates the probe session composes for one code. */
static int probe_code(const char *code, int max, char ***rows) {
    RimeSessionId id = ensure_session(&probe_session);
    char schema[256] = {0};
    char current[256] = {0};
    if (!id) {
        *rows = calloc(1, sizeof(char *));
        return 0;
    }
    if (session && rime->get_current_schema(session, schema, sizeof(schema)) &&
        (!rime->get_current_schema(id, current, sizeof(current)) || strcmp(schema, current) != 0)) {
        rime->select_schema(id, schema);
    }
    rime->clear_composition(id);
    send_text(id, code);
    int n = collect_rows(id, max, rows, 0);
    rime->clear_composition(id);
    return n;
}

static jboolean impl_nativeInitialize(JNIEnv *env, jobject self, jstring shared, jstring user) {
    char *s = dup_jstring(env, shared);
    char *u = dup_jstring(env, user);
    snprintf(shared_dir, sizeof(shared_dir), "%s", s);
    snprintf(user_dir, sizeof(user_dir), "%s", u);
    free(s);
    free(u);
    if (!rime) rime = rime_get_api();
    if (!rime) return JNI_FALSE;

    RIME_STRUCT(RimeTraits, traits);
    traits.shared_data_dir = shared_dir;
    traits.user_data_dir = user_dir;
    traits.distribution_name = "elsalin";
    traits.distribution_code_name = "elsalin";
    traits.distribution_version = "1";
    traits.app_name = "rime.elsalin";
    traits.modules = modules;
    traits.min_log_level = 2;
    traits.log_dir = "";
    if (rime_started) {
        /* Re-initialising with new directories drops the old sessions. */
        rime->finalize();
        session = 0;
        probe_session = 0;
    } else {
        rime->setup(&traits);
    }
    rime->initialize(&traits);
    rime_started = 1;
    return JNI_TRUE;
}

/* The session is composing in schema_id: redeploying now would lose the composition. */
static int composing_in(const char *schema_id) {
    char current[256] = {0};
    const char *input;
    if (!session || !rime->find_session(session)) return 0;
    input = rime->get_input(session);
    return input && input[0] &&
        rime->get_current_schema(session, current, sizeof(current)) && strcmp(current, schema_id) == 0;
}

static jboolean impl_nativeDeploy(JNIEnv *env, jobject self, jstring schemaId) {
    if (!rime_started) return JNI_FALSE;
    char *schema = dup_jstring(env, schemaId);
    if (schema[0] && composing_in(schema)) {
        free(schema);
        return JNI_TRUE;
    }
    Bool ok = rime->deploy();
    /* A schema outside default.yaml's schema_list is compiled on its own. */
    char path[2048];
    if (schema[0]) {
        if (file_exists(user_dir, schema, ".schema.yaml")) {
            snprintf(path, sizeof(path), "%s/%s.schema.yaml", user_dir, schema);
            rime->deploy_schema(path);
        } else if (file_exists(shared_dir, schema, ".schema.yaml")) {
            snprintf(path, sizeof(path), "%s/%s.schema.yaml", shared_dir, schema);
            rime->deploy_schema(path);
        }
    }
    jboolean result = JNI_FALSE;
    if (ok && ensure_session(&session)) {
        result = (!schema[0] || (schema_deployed(schema) && rime->select_schema(session, schema)))
            ? JNI_TRUE : JNI_FALSE;
    }
    free(schema);
    return result;
}

static jboolean impl_nativeSelectSchema(JNIEnv *env, jobject self, jstring schemaId) {
    if (!ensure_session(&session)) return JNI_FALSE;
    char *schema = dup_jstring(env, schemaId);
    jboolean ok = schema_deployed(schema) && rime->select_schema(session, schema) ? JNI_TRUE : JNI_FALSE;
    free(schema);
    return ok;
}

static jboolean impl_nativeProcessKey(JNIEnv *env, jobject self, jint keyCode, jint mask) {
    if (!ensure_session(&session)) return JNI_FALSE;
    return rime->process_key(session, keyCode, mask) ? JNI_TRUE : JNI_FALSE;
}

static jboolean impl_nativeProcessKeyText(JNIEnv *env, jobject self, jstring keys) {
    if (!ensure_session(&session)) return JNI_FALSE;
    char *text = dup_jstring(env, keys);
    send_text(session, text);
    free(text);
    return JNI_TRUE;
}

static jobjectArray impl_nativeProbeCandidatesForCodeUtf8(JNIEnv *env, jobject self, jbyteArray code, jint maxCount) {
    char *c = dup_jbytes(env, code);
    char **rows;
    int n = probe_code(c, maxCount, &rows);
    jobjectArray out = rows_to_byte_arrays(env, rows, n);
    free_rows(rows, n);
    free(c);
    return out;
}

static jobjectArray impl_nativeProbeBatchCodesUtf8(JNIEnv *env, jobject self, jobjectArray codes, jint maxCount) {
    jsize count = (*env)->GetArrayLength(env, codes);
    jclass cls = (*env)->FindClass(env, "[B");
    jobjectArray out = (*env)->NewObjectArray(env, count, cls, NULL);
    for (jsize i = 0; i < count; i++) {
        jbyteArray item = (jbyteArray) (*env)->GetObjectArrayElement(env, codes, i);
        char *c = dup_jbytes(env, item);
        char **rows;
        int n = probe_code(c, maxCount, &rows);
        size_t len = 1;
        for (int k = 0; k < n; k++) len += strlen(rows[k]) + 1;
        char *joined = calloc(len, 1);
        for (int k = 0; k < n; k++) {
            if (k > 0) strcat(joined, "\x1f");
            strcat(joined, rows[k]);
        }
        jbyteArray b = to_bytes(env, joined);
        (*env)->SetObjectArrayElement(env, out, i, b);
        (*env)->DeleteLocalRef(env, b);
        (*env)->DeleteLocalRef(env, item);
        free(joined);
        free_rows(rows, n);
        free(c);
    }
    return out;
}

static jobjectArray impl_nativeGetCandidates(JNIEnv *env, jobject self, jint maxCount) {
    char **rows;
    int n = collect_rows(ensure_session(&session), maxCount, &rows, 1);
    jobjectArray out = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) {
        jstring s = to_string(env, rows[i]);
        (*env)->SetObjectArrayElement(env, out, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    free_rows(rows, n);
    return out;
}

static jobjectArray impl_nativeGetCandidatesUtf8(JNIEnv *env, jobject self, jint maxCount) {
    char **rows;
    int n = collect_rows(ensure_session(&session), maxCount, &rows, 1);
    jobjectArray out = rows_to_byte_arrays(env, rows, n);
    free_rows(rows, n);
    return out;
}

static jstring impl_nativeSelectCandidate(JNIEnv *env, jobject self, jint index) {
    if (!ensure_session(&session) || index < 0 || !rime->select_candidate(session, (size_t) index)) return NULL;
    return take_commit_string(env);
}

static jbyteArray impl_nativeSelectCandidateUtf8(JNIEnv *env, jobject self, jint index) {
    if (!ensure_session(&session) || index < 0 || !rime->select_candidate(session, (size_t) index)) return NULL;
    return take_commit_bytes(env);
}

static char *context_preedit(void) {
    RIME_STRUCT(RimeContext, ctx);
    char *out = NULL;
    if (ensure_session(&session) && rime->get_context(session, &ctx)) {
        out = strdup(ctx.composition.preedit ? ctx.composition.preedit : "");
        rime->free_context(&ctx);
    }
    return out ? out : strdup("");
}

static jstring impl_nativeGetPreedit(JNIEnv *env, jobject self) {
    char *p = context_preedit();
    jstring out = to_string(env, p);
    free(p);
    return out;
}

static jbyteArray impl_nativeGetPreeditUtf8(JNIEnv *env, jobject self) {
    char *p = context_preedit();
    jbyteArray out = to_bytes(env, p);
    free(p);
    return out;
}

static jstring impl_nativeGetRawInput(JNIEnv *env, jobject self) {
    return to_string(env, ensure_session(&session) ? rime->get_input(session) : "");
}

static jbyteArray impl_nativeGetRawInputUtf8(JNIEnv *env, jobject self) {
    return to_bytes(env, ensure_session(&session) ? rime->get_input(session) : "");
}

static jstring impl_nativeCommitComposition(JNIEnv *env, jobject self) {
    if (!ensure_session(&session) || !rime->commit_composition(session)) return NULL;
    return take_commit_string(env);
}

static jbyteArray impl_nativeCommitCompositionUtf8(JNIEnv *env, jobject self) {
    if (!ensure_session(&session) || !rime->commit_composition(session)) return NULL;
    return take_commit_bytes(env);
}

static jstring impl_nativeGetCommit(JNIEnv *env, jobject self) {
    return ensure_session(&session) ? take_commit_string(env) : NULL;
}

static jbyteArray impl_nativeGetCommitUtf8(JNIEnv *env, jobject self) {
    return ensure_session(&session) ? take_commit_bytes(env) : NULL;
}

static void impl_nativeClearComposition(JNIEnv *env, jobject self) {
    if (ensure_session(&session)) rime->clear_composition(session);
}

static void impl_nativeSetOption(JNIEnv *env, jobject self, jstring option, jboolean value) {
    if (!ensure_session(&session)) return;
    char *name = dup_jstring(env, option);
    rime->set_option(session, name, value ? True : False);
    free(name);
}

static jboolean impl_nativeGetOption(JNIEnv *env, jobject self, jstring option) {
    if (!ensure_session(&session)) return JNI_FALSE;
    char *name = dup_jstring(env, option);
    jboolean value = rime->get_option(session, name) ? JNI_TRUE : JNI_FALSE;
    free(name);
    return value;
}

static jstring impl_nativeGetVersion(JNIEnv *env, jobject self) {
    if (!rime) rime = rime_get_api();
    return to_string(env, rime ? rime->get_version() : "unknown");
}

static jboolean impl_nativeSyncUserData(JNIEnv *env, jobject self) {
    char current[256] = {0};
    if (!rime_started) return JNI_FALSE;
    if (session && rime->find_session(session)) rime->get_current_schema(session, current, sizeof(current));
    Bool ok = rime->sync_user_data();
    /* Syncing ends every session: the typing session comes back in the schema it had. */
    rime->join_maintenance_thread();
    if (current[0] && ensure_session(&session)) rime->select_schema(session, current);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* JNI entry points of com.elsalin.rime.RimeBridge. */
JNIEXPORT jboolean JNICALL
Java_com_elsalin_rime_RimeBridge_nativeInitialize(JNIEnv *env, jobject self, jstring shared, jstring user) {
    pthread_mutex_lock(&rime_lock);
    jboolean result = impl_nativeInitialize(env, self, shared, user);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_elsalin_rime_RimeBridge_nativeDeploy(JNIEnv *env, jobject self, jstring schemaId) {
    pthread_mutex_lock(&rime_lock);
    jboolean result = impl_nativeDeploy(env, self, schemaId);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_elsalin_rime_RimeBridge_nativeSelectSchema(JNIEnv *env, jobject self, jstring schemaId) {
    pthread_mutex_lock(&rime_lock);
    jboolean result = impl_nativeSelectSchema(env, self, schemaId);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_elsalin_rime_RimeBridge_nativeProcessKey(JNIEnv *env, jobject self, jint keyCode, jint mask) {
    pthread_mutex_lock(&rime_lock);
    jboolean result = impl_nativeProcessKey(env, self, keyCode, mask);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_elsalin_rime_RimeBridge_nativeProcessKeyText(JNIEnv *env, jobject self, jstring keys) {
    pthread_mutex_lock(&rime_lock);
    jboolean result = impl_nativeProcessKeyText(env, self, keys);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_com_elsalin_rime_RimeBridge_nativeProbeCandidatesForCodeUtf8(JNIEnv *env, jobject self, jbyteArray code, jint maxCount) {
    pthread_mutex_lock(&rime_lock);
    jobjectArray result = impl_nativeProbeCandidatesForCodeUtf8(env, self, code, maxCount);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_com_elsalin_rime_RimeBridge_nativeProbeBatchCodesUtf8(JNIEnv *env, jobject self, jobjectArray codes, jint maxCount) {
    pthread_mutex_lock(&rime_lock);
    jobjectArray result = impl_nativeProbeBatchCodesUtf8(env, self, codes, maxCount);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_com_elsalin_rime_RimeBridge_nativeGetCandidates(JNIEnv *env, jobject self, jint maxCount) {
    pthread_mutex_lock(&rime_lock);
    jobjectArray result = impl_nativeGetCandidates(env, self, maxCount);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_com_elsalin_rime_RimeBridge_nativeGetCandidatesUtf8(JNIEnv *env, jobject self, jint maxCount) {
    pthread_mutex_lock(&rime_lock);
    jobjectArray result = impl_nativeGetCandidatesUtf8(env, self, maxCount);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_elsalin_rime_RimeBridge_nativeSelectCandidate(JNIEnv *env, jobject self, jint index) {
    pthread_mutex_lock(&rime_lock);
    jstring result = impl_nativeSelectCandidate(env, self, index);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_elsalin_rime_RimeBridge_nativeSelectCandidateUtf8(JNIEnv *env, jobject self, jint index) {
    pthread_mutex_lock(&rime_lock);
    jbyteArray result = impl_nativeSelectCandidateUtf8(env, self, index);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_elsalin_rime_RimeBridge_nativeGetPreedit(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&rime_lock);
    jstring result = impl_nativeGetPreedit(env, self);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_elsalin_rime_RimeBridge_nativeGetPreeditUtf8(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&rime_lock);
    jbyteArray result = impl_nativeGetPreeditUtf8(env, self);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_elsalin_rime_RimeBridge_nativeGetRawInput(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&rime_lock);
    jstring result = impl_nativeGetRawInput(env, self);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_elsalin_rime_RimeBridge_nativeGetRawInputUtf8(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&rime_lock);
    jbyteArray result = impl_nativeGetRawInputUtf8(env, self);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_elsalin_rime_RimeBridge_nativeCommitComposition(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&rime_lock);
    jstring result = impl_nativeCommitComposition(env, self);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_elsalin_rime_RimeBridge_nativeCommitCompositionUtf8(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&rime_lock);
    jbyteArray result = impl_nativeCommitCompositionUtf8(env, self);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_elsalin_rime_RimeBridge_nativeGetCommit(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&rime_lock);
    jstring result = impl_nativeGetCommit(env, self);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_elsalin_rime_RimeBridge_nativeGetCommitUtf8(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&rime_lock);
    jbyteArray result = impl_nativeGetCommitUtf8(env, self);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT void JNICALL
Java_com_elsalin_rime_RimeBridge_nativeClearComposition(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&rime_lock);
    impl_nativeClearComposition(env, self);
    pthread_mutex_unlock(&rime_lock);
}

JNIEXPORT void JNICALL
Java_com_elsalin_rime_RimeBridge_nativeSetOption(JNIEnv *env, jobject self, jstring option, jboolean value) {
    pthread_mutex_lock(&rime_lock);
    impl_nativeSetOption(env, self, option, value);
    pthread_mutex_unlock(&rime_lock);
}

JNIEXPORT jboolean JNICALL
Java_com_elsalin_rime_RimeBridge_nativeGetOption(JNIEnv *env, jobject self, jstring option) {
    pthread_mutex_lock(&rime_lock);
    jboolean result = impl_nativeGetOption(env, self, option);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_elsalin_rime_RimeBridge_nativeGetVersion(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&rime_lock);
    jstring result = impl_nativeGetVersion(env, self);
    pthread_mutex_unlock(&rime_lock);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_elsalin_rime_RimeBridge_nativeSyncUserData(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&rime_lock);
    jboolean result = impl_nativeSyncUserData(env, self);
    pthread_mutex_unlock(&rime_lock);
    return result;
}
