/*
 * Stand-in for libRefCount.so, the native library behind mellevex.util.ReferenceCounter,
 * which is not available. It keeps the reference counts of each object in a text file
 * <UTILS_HOME>/refcount/<type>.<id>: the comment on the first line, then one
 * "<count> <referrer>" line per referrer. Every call holds a flock on <UTILS_HOME>/refcount/lock.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *            -o $UTILS_HOME/lib/libRefCount.so refcount.c
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <unistd.h>

enum { MODE_DEFAULT, MODE_CREATE_ONLY, MODE_EXISTING_ONLY, MODE_DONT_CHECK };

typedef struct {
    char *comment;
    int n;
    int *counts;
    char **names;
} record;

/* Takes the lock of the folder and sets path to the object's record; -1 when it fails. */
static int lock_record(JNIEnv *env, jstring type, jstring id, char *path, size_t size, int op)
{
    const char *home = getenv("UTILS_HOME");
    if (home == NULL || id == NULL)
        return -1;
    char dir[4096];
    snprintf(dir, sizeof dir, "%s/refcount", home);
    mkdir(dir, 0777);
    const char *t = type ? (*env)->GetStringUTFChars(env, type, NULL) : "";
    const char *i = (*env)->GetStringUTFChars(env, id, NULL);
    snprintf(path, size, "%s/%s.%s", dir, t, i);
    if (type)
        (*env)->ReleaseStringUTFChars(env, type, t);
    (*env)->ReleaseStringUTFChars(env, id, i);
    char lock[4200];
    snprintf(lock, sizeof lock, "%s/lock", dir);
    int fd = open(lock, O_RDWR | O_CREAT, 0666);
    if (fd >= 0 && flock(fd, op) != 0) {
        close(fd);
        return -1;
    }
    return fd;
}

static void unlock_record(int fd)
{
    flock(fd, LOCK_UN);
    close(fd);
}

static int find(record *r, const char *name)
{
    for (int k = 0; k < r->n; k++)
        if (strcmp(r->names[k], name) == 0)
            return k;
    return -1;
}

static void add(record *r, const char *name, int count)
{
    r->counts = realloc(r->counts, (r->n + 1) * sizeof *r->counts);
    r->names = realloc(r->names, (r->n + 1) * sizeof *r->names);
    r->counts[r->n] = count;
    r->names[r->n++] = strdup(name);
}

static void drop(record *r, int k)
{
    free(r->names[k]);
    r->n--;
    memmove(r->names + k, r->names + k + 1, (r->n - k) * sizeof *r->names);
    memmove(r->counts + k, r->counts + k + 1, (r->n - k) * sizeof *r->counts);
}

static void release(record *r)
{
    for (int k = 0; k < r->n; k++)
        free(r->names[k]);
    free(r->names);
    free(r->counts);
    free(r->comment);
}

/* Reads the record; 0 when the object has none. */
static int read_record(const char *path, record *r)
{
    memset(r, 0, sizeof *r);
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return 0;
    char *line = NULL;
    size_t cap = 0;
    ssize_t len;
    for (int first = 1; (len = getline(&line, &cap, f)) >= 0; first = 0) {
        if (len > 0 && line[len - 1] == '\n')
            line[--len] = 0;
        char *name;
        int count = (int)strtol(line, &name, 10);
        if (first)
            r->comment = strdup(line);
        else if (*name == ' ')
            add(r, name + 1, count);
    }
    free(line);
    fclose(f);
    return 1;
}

static int write_record(const char *path, record *r)
{
    char tmp[4200];
    snprintf(tmp, sizeof tmp, "%s.tmp", path);
    FILE *f = fopen(tmp, "w");
    if (f == NULL)
        return 0;
    fprintf(f, "%s\n", r->comment ? r->comment : "");
    for (int k = 0; k < r->n; k++)
        fprintf(f, "%d %s\n", r->counts[k], r->names[k]);
    if (fclose(f) != 0)
        return 0;
    return rename(tmp, path) == 0;
}

/* Applies each referrer of the array to the record; 0 when a removed one is absent and checked. */
static int apply(JNIEnv *env, jobjectArray referrers, record *r, int what, int check)
{
    int ok = 1;
    jsize len = referrers ? (*env)->GetArrayLength(env, referrers) : 0;
    for (jsize a = 0; a < len && ok; a++) {
        jstring s = (*env)->GetObjectArrayElement(env, referrers, a);
        if (s == NULL)
            continue;
        const char *name = (*env)->GetStringUTFChars(env, s, NULL);
        int k = find(r, name);
        if (what == 'a' && k >= 0)
            r->counts[k]++;
        else if (what != 'r' && k < 0)
            add(r, name, 1);
        else if (what == 'r' && k < 0)
            ok = !check;
        else if (what == 'r' && --r->counts[k] == 0)
            drop(r, k);
        (*env)->ReleaseStringUTFChars(env, s, name);
        (*env)->DeleteLocalRef(env, s);
    }
    return ok;
}

JNIEXPORT jboolean JNICALL Java_mellevex_util_ReferenceCounter_batch(JNIEnv *env, jclass cls, jstring type, jstring id,
    jobjectArray addReferrers, jobjectArray createReferrers, jobjectArray removeReferrers, jstring comment, jint mode)
{
    char path[4096];
    int fd = lock_record(env, type, id, path, sizeof path, LOCK_EX);
    if (fd < 0)
        return JNI_FALSE;
    record r;
    int exists = read_record(path, &r);
    int ok = !(mode == MODE_CREATE_ONLY && exists) && !(mode == MODE_EXISTING_ONLY && !exists)
        && apply(env, addReferrers, &r, 'a', 0)
        && apply(env, createReferrers, &r, 'c', 0)
        && apply(env, removeReferrers, &r, 'r', mode != MODE_DONT_CHECK);
    if (ok && comment != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, comment, NULL);
        free(r.comment);
        r.comment = strdup(c);
        (*env)->ReleaseStringUTFChars(env, comment, c);
    }
    ok = ok && write_record(path, &r);
    release(&r);
    unlock_record(fd);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static jstring get_string(JNIEnv *env, jobject self, const char *field)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"));
}

JNIEXPORT jboolean JNICALL Java_mellevex_util_ReferenceCounter_load(JNIEnv *env, jobject self, jboolean forUpdate)
{
    char path[4096];
    int fd = lock_record(env, get_string(env, self, "m_type"), get_string(env, self, "m_id"), path, sizeof path,
                         forUpdate ? LOCK_EX : LOCK_SH);
    if (fd < 0)
        return JNI_FALSE;
    record r;
    int exists = read_record(path, &r);
    unlock_record(fd);

    jclass cls = (*env)->GetObjectClass(env, self);
    jclass tableClass = (*env)->FindClass(env, "java/util/Hashtable");
    jclass integerClass = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID put = (*env)->GetMethodID(env, tableClass, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, integerClass, "valueOf", "(I)Ljava/lang/Integer;");
    jobject table = (*env)->NewObject(env, tableClass, (*env)->GetMethodID(env, tableClass, "<init>", "()V"));
    for (int k = 0; k < r.n; k++) {
        jstring name = (*env)->NewStringUTF(env, r.names[k]);
        jobject count = (*env)->CallStaticObjectMethod(env, integerClass, valueOf, r.counts[k]);
        (*env)->CallObjectMethod(env, table, put, name, count);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, count);
    }
    (*env)->SetObjectField(env, self, (*env)->GetFieldID(env, cls, "m_referrers", "Ljava/util/Hashtable;"), table);
    (*env)->SetObjectField(env, self, (*env)->GetFieldID(env, cls, "m_comment", "Ljava/lang/String;"),
                           r.comment ? (*env)->NewStringUTF(env, r.comment) : NULL);
    release(&r);
    return exists ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_mellevex_util_ReferenceCounter_checkAndRelease(JNIEnv *env, jobject self)
{
    char path[4096];
    int fd = lock_record(env, get_string(env, self, "m_type"), get_string(env, self, "m_id"), path, sizeof path, LOCK_EX);
    if (fd < 0)
        return JNI_FALSE;
    record r;
    read_record(path, &r);
    int released = r.n == 0;
    if (released)
        unlink(path);
    release(&r);
    unlock_record(fd);
    return released ? JNI_TRUE : JNI_FALSE;
}
