/*
 * Stand-in for the native tunnel engine "pctEngine", which is outside code that no registry
 * serves. It implements PctJni's and RdnsJni's natives plainly, so that the library's own code
 * runs: a task sends its request bytes over TCP to the peer named in its url and reads the
 * answer until the peer closes; a lookup uses the system resolver. It has no tunnel, no DHT and
 * no log upload.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <ctype.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define ENGINE_VERSION "0.1.0,pct-engine stand-in"
#define CHUNK_SIZE (16 * 1024)
#define DEFAULT_TIMEOUT_SEC 15

static JavaVM *g_vm;
static jclass g_pct_jni;
static jclass g_rdns_jni;
static jclass g_hash_map;
static jmethodID g_map_init, g_map_put;
static jmethodID g_on_connected, g_on_task_data, g_on_task_sla, g_on_metric, g_event_callback;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char *g_work_path;
static char *g_log_server;
static char *g_network_type;
static char *g_config;
static long g_lock_sec;
static long g_task_timeout = DEFAULT_TIMEOUT_SEC;
static int g_connected;
static long g_next_task_id;
static double g_lock_until;

/* ---- helpers ---- */

static double now_sec(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* A copy of a Java string, "" for null. */
static char *dup_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return strdup("");
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* Replaces *field with value, under the lock; value is taken over. */
static void keep(char **field, char *value) {
    pthread_mutex_lock(&g_lock);
    free(*field);
    *field = value;
    pthread_mutex_unlock(&g_lock);
}

static char *kept(char **field) {
    pthread_mutex_lock(&g_lock);
    char *copy = strdup(*field ? *field : "");
    pthread_mutex_unlock(&g_lock);
    return copy;
}

/* The value of key in "k=v&k=v", or NULL. */
static char *param_value(const char *params, const char *key) {
    size_t key_len = strlen(key);
    const char *p = params;
    while (*p) {
        const char *end = strchr(p, '&');
        size_t len = end ? (size_t) (end - p) : strlen(p);
        if (len > key_len && strncmp(p, key, key_len) == 0 && p[key_len] == '=') {
            return strndup(p + key_len + 1, len - key_len - 1);
        }
        p += len + (end ? 1 : 0);
    }
    return NULL;
}

static JNIEnv *attach(void) {
    JNIEnv *env = NULL;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
    return env;
}

/* Clears an exception that a Java callback threw; true if there was one. */
static int java_threw(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

/* PctJni.onMetric(event, map) with a HashMap of the given key and value pairs. */
static void send_metric(JNIEnv *env, const char *event, const char **pairs, int count) {
    jobject map = (*env)->NewObject(env, g_hash_map, g_map_init);
    for (int i = 0; i < count; i++) {
        jstring key = (*env)->NewStringUTF(env, pairs[2 * i]);
        jstring value = (*env)->NewStringUTF(env, pairs[2 * i + 1]);
        jobject old = (*env)->CallObjectMethod(env, map, g_map_put, key, value);
        (*env)->DeleteLocalRef(env, old);
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, value);
    }
    jstring name = (*env)->NewStringUTF(env, event);
    (*env)->CallStaticIntMethod(env, g_pct_jni, g_on_metric, name, map);
    java_threw(env);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, map);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    g_vm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    /* Here FindClass uses the class loader that loads this library, which worker threads lack. */
    jclass cls = (*env)->FindClass(env, "com/midara/core/PctJni");
    g_pct_jni = (*env)->NewGlobalRef(env, cls);
    cls = (*env)->FindClass(env, "com/network/rdns/RdnsJni");
    g_rdns_jni = (*env)->NewGlobalRef(env, cls);
    cls = (*env)->FindClass(env, "java/util/HashMap");
    g_hash_map = (*env)->NewGlobalRef(env, cls);
    if (g_pct_jni == NULL || g_rdns_jni == NULL || g_hash_map == NULL) {
        return JNI_ERR;
    }
    g_map_init = (*env)->GetMethodID(env, g_hash_map, "<init>", "()V");
    g_map_put = (*env)->GetMethodID(env, g_hash_map, "put",
            "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    g_on_connected = (*env)->GetStaticMethodID(env, g_pct_jni, "onConnected", "()V");
    g_on_task_data = (*env)->GetStaticMethodID(env, g_pct_jni, "onTaskData", "(JI[BIZ)I");
    g_on_task_sla = (*env)->GetStaticMethodID(env, g_pct_jni, "onTaskSLA", "(JFIIIIIIIII)V");
    g_on_metric = (*env)->GetStaticMethodID(env, g_pct_jni, "onMetric",
            "(Ljava/lang/String;Ljava/util/Map;)I");
    g_event_callback = (*env)->GetStaticMethodID(env, g_rdns_jni, "eventCallBack",
            "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)V");
    if (g_map_init == NULL || g_map_put == NULL || g_on_connected == NULL || g_on_task_data == NULL
            || g_on_task_sla == NULL || g_on_metric == NULL || g_event_callback == NULL) {
        return JNI_ERR;
    }
    return JNI_VERSION_1_6;
}

/* ---- PctJni ---- */

JNIEXPORT jint JNICALL Java_com_midara_core_PctJni_initializeV2(JNIEnv *env, jobject thiz,
        jstring work_path, jstring log_server, jstring token, jstring app_key,
        jobjectArray tracker_domains, jobjectArray seeder_proxy_domains, jstring params) {
    char *text = dup_jstring(env, params);
    char *hardware = param_value(text, "HARDWARE_TYPE");
    char *lock_sec = param_value(text, "TASK_TM_LOCK_SEC");
    keep(&g_work_path, dup_jstring(env, work_path));
    keep(&g_log_server, dup_jstring(env, log_server));
    keep(&g_network_type, hardware ? hardware : strdup(""));
    pthread_mutex_lock(&g_lock);
    g_lock_sec = lock_sec ? atol(lock_sec) : 0;
    g_connected = 1;
    pthread_mutex_unlock(&g_lock);
    free(lock_sec);
    free(text);
    (*env)->CallStaticVoidMethod(env, g_pct_jni, g_on_connected);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_midara_core_PctJni_unInitialize(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    g_connected = 0;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_midara_core_PctJni_queryConnectState(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    int connected = g_connected;
    pthread_mutex_unlock(&g_lock);
    return connected;
}

JNIEXPORT jstring JNICALL Java_com_midara_core_PctJni_getVersion(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, ENGINE_VERSION);
}

JNIEXPORT void JNICALL Java_com_midara_core_PctJni_updateNetworkType(JNIEnv *env, jobject thiz,
        jstring network_type) {
    keep(&g_network_type, dup_jstring(env, network_type));
}

JNIEXPORT void JNICALL Java_com_midara_core_PctJni_updateLogServer(JNIEnv *env, jobject thiz,
        jstring log_server) {
    keep(&g_log_server, dup_jstring(env, log_server));
}

JNIEXPORT void JNICALL Java_com_midara_core_PctJni_updateConfig(JNIEnv *env, jobject thiz,
        jstring config) {
    keep(&g_config, dup_jstring(env, config));
}

JNIEXPORT jint JNICALL Java_com_midara_core_PctJni_setTaskTimeout(JNIEnv *env, jobject thiz,
        jlong timeout) {
    pthread_mutex_lock(&g_lock);
    g_task_timeout = (long) timeout;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_midara_core_PctJni_sendLog(JNIEnv *env, jobject thiz, jlong id,
        jstring log) {
    char *work_path = kept(&g_work_path);
    char *line = dup_jstring(env, log);
    size_t len = strlen(work_path) + sizeof("/pct.log");
    char *file_name = malloc(len);
    snprintf(file_name, len, "%s/pct.log", work_path);
    FILE *file = fopen(file_name, "a");
    if (file != NULL) {
        fprintf(file, "%lld\t%s\n", (long long) id, line);
        fclose(file);
    }
    free(file_name);
    free(line);
    free(work_path);
}

JNIEXPORT jboolean JNICALL Java_com_midara_core_PctJni_isInLockPeriod(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    int locked = now_sec() < g_lock_until;
    pthread_mutex_unlock(&g_lock);
    return locked ? JNI_TRUE : JNI_FALSE;
}

struct task {
    long id;
    char *peer;
    char *request;
    int request_size;
    long timeout_sec;
    /* Set once doHttpRequest has handed the id back; no callback comes before. */
    int returned;
    pthread_mutex_t mutex;
    pthread_cond_t cond;
};

struct exchange {
    int result;
    char *answer;
    size_t answer_size;
    int sends;
    int receives;
};

/* Connects to "host:port" within the deadline; -1 when it can't be resolved or connected. */
static int connect_peer(const char *peer, double deadline) {
    char *host = strdup(peer);
    char *colon = strrchr(host, ':');
    const char *port = "80";
    if (colon != NULL) {
        *colon = '\0';
        port = colon + 1;
    }
    struct addrinfo hints = {0}, *list = NULL;
    hints.ai_socktype = SOCK_STREAM;
    int fd = -1;
    if (getaddrinfo(host, port, &hints, &list) == 0) {
        for (struct addrinfo *ai = list; ai != NULL && fd < 0; ai = ai->ai_next) {
            fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
            if (fd < 0) {
                continue;
            }
            double left = deadline - now_sec();
            struct timeval tv = {(time_t) left, (suseconds_t) ((left - (time_t) left) * 1e6)};
            setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
            if (left <= 0 || connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
                close(fd);
                fd = -1;
            }
        }
        freeaddrinfo(list);
    }
    free(host);
    return fd;
}

/* Sends the request, then reads until the peer closes or the deadline passes. */
static void exchange(struct task *task, struct exchange *ex) {
    double deadline = now_sec() + task->timeout_sec;
    int fd = connect_peer(task->peer, deadline);
    if (fd < 0) {
        ex->result = 907;
        return;
    }
    int sent = 0;
    while (sent < task->request_size) {
        ssize_t n = send(fd, task->request + sent, task->request_size - sent, MSG_NOSIGNAL);
        if (n <= 0) {
            close(fd);
            ex->result = 907;
            return;
        }
        sent += (int) n;
        ex->sends++;
    }
    shutdown(fd, SHUT_WR);
    size_t capacity = 64 * 1024;
    ex->answer = malloc(capacity);
    int closed = 0;
    while (!closed) {
        int left_ms = (int) ((deadline - now_sec()) * 1000);
        struct pollfd pfd = {fd, POLLIN, 0};
        if (left_ms <= 0 || poll(&pfd, 1, left_ms) <= 0) {
            break;
        }
        if (ex->answer_size == capacity) {
            capacity *= 2;
            ex->answer = realloc(ex->answer, capacity);
        }
        ssize_t n = recv(fd, ex->answer + ex->answer_size, capacity - ex->answer_size, 0);
        if (n <= 0) {
            closed = 1;
        } else {
            ex->answer_size += (size_t) n;
            ex->receives++;
        }
    }
    close(fd);
    int code = 0;
    if (closed && ex->answer_size > 9 && strncmp(ex->answer, "HTTP/", 5) == 0) {
        const char *space = memchr(ex->answer, ' ', ex->answer_size);
        if (space != NULL) {
            code = atoi(space + 1);
        }
    }
    /* An answer cut off by the deadline, or none at all, is not a full answer. */
    ex->result = code > 0 ? code : 905;
}

/* The body after the blank line that ends the head. */
static const char *find_body(const struct exchange *ex, size_t *size) {
    for (size_t i = 0; i + 4 <= ex->answer_size; i++) {
        if (memcmp(ex->answer + i, "\r\n\r\n", 4) == 0) {
            *size = ex->answer_size - i - 4;
            return ex->answer + i + 4;
        }
    }
    *size = 0;
    return ex->answer + ex->answer_size;
}

static int task_data(JNIEnv *env, long id, int result, const char *data, int size, int end) {
    jbyteArray array = NULL;
    if (data != NULL) {
        array = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *) data);
    }
    int ret = (*env)->CallStaticIntMethod(env, g_pct_jni, g_on_task_data, (jlong) id, result,
            array, size, end ? JNI_TRUE : JNI_FALSE);
    if (java_threw(env)) {
        ret = -1;
    }
    if (array != NULL) {
        (*env)->DeleteLocalRef(env, array);
    }
    return ret;
}

static void deliver(JNIEnv *env, struct task *task, struct exchange *ex) {
    if (ex->result != 200) {
        task_data(env, task->id, ex->result, NULL, 0, 1);
        return;
    }
    (*env)->CallStaticVoidMethod(env, g_pct_jni, g_on_task_sla, (jlong) task->id, 0.0f, 0, 0,
            ex->sends, ex->receives, task->request_size, (jint) ex->answer_size, 2, 1, 1);
    java_threw(env);
    size_t size;
    const char *body = find_body(ex, &size);
    size_t offset = 0;
    do {
        int chunk = size - offset > CHUNK_SIZE ? CHUNK_SIZE : (int) (size - offset);
        int last = offset + chunk >= size;
        if (task_data(env, task->id, last ? 200 : 199, body + offset, chunk, last) < 0) {
            return;
        }
        offset += chunk;
    } while (offset < size);
}

static void *run_task(void *arg) {
    struct task *task = arg;
    struct exchange ex = {0};
    exchange(task, &ex);
    if (ex.result == 905) {
        pthread_mutex_lock(&g_lock);
        g_lock_until = now_sec() + g_lock_sec;
        pthread_mutex_unlock(&g_lock);
    }
    pthread_mutex_lock(&task->mutex);
    while (!task->returned) {
        pthread_cond_wait(&task->cond, &task->mutex);
    }
    pthread_mutex_unlock(&task->mutex);
    /* Gives the caller the moment it takes to store the task under the id it got back. */
    usleep(20 * 1000);

    JNIEnv *env = attach();
    deliver(env, task, &ex);
    char id[24], result[16], request_bytes[16], response_bytes[24];
    snprintf(id, sizeof(id), "%ld", task->id);
    snprintf(result, sizeof(result), "%d", ex.result);
    snprintf(request_bytes, sizeof(request_bytes), "%d", task->request_size);
    snprintf(response_bytes, sizeof(response_bytes), "%zu", ex.answer_size);
    char *network_type = kept(&g_network_type);
    char *log_server = kept(&g_log_server);
    char *config = kept(&g_config);
    const char *pairs[] = {"task_id", id, "result", result, "request_bytes", request_bytes,
            "response_bytes", response_bytes, "network_type", network_type,
            "log_server", log_server, "config", config};
    send_metric(env, "pct_task", pairs, 7);
    free(network_type);
    free(log_server);
    free(config);
    (*g_vm)->DetachCurrentThread(g_vm);

    free(ex.answer);
    free(task->peer);
    free(task->request);
    pthread_mutex_destroy(&task->mutex);
    pthread_cond_destroy(&task->cond);
    free(task);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_midara_core_PctJni_doHttpRequest(JNIEnv *env, jobject thiz,
        jstring url, jbyteArray data, jint size, jstring method, jint rsp_type, jint time_out_sec) {
    pthread_mutex_lock(&g_lock);
    int connected = g_connected;
    long id = connected ? ++g_next_task_id : -1;
    long task_timeout = g_task_timeout;
    pthread_mutex_unlock(&g_lock);
    if (!connected) {
        return -1;
    }
    struct task *task = calloc(1, sizeof(*task));
    task->id = id;
    char *peer = dup_jstring(env, url);
    const char *prefix = "PCT://";
    task->peer = strdup(strncmp(peer, prefix, strlen(prefix)) == 0 ? peer + strlen(prefix) : peer);
    free(peer);
    int length = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    task->request_size = size < 0 ? 0 : (size > length ? length : size);
    task->request = malloc(task->request_size + 1);
    if (task->request_size > 0) {
        (*env)->GetByteArrayRegion(env, data, 0, task->request_size, (jbyte *) task->request);
    }
    task->timeout_sec = time_out_sec > 0 ? time_out_sec : task_timeout;
    pthread_mutex_init(&task->mutex, NULL);
    pthread_cond_init(&task->cond, NULL);

    pthread_t thread;
    pthread_create(&thread, NULL, run_task, task);
    pthread_detach(thread);
    pthread_mutex_lock(&task->mutex);
    task->returned = 1;
    pthread_cond_signal(&task->cond);
    pthread_mutex_unlock(&task->mutex);
    return id;
}

/* ---- RdnsJni ---- */

static char *g_rdns_params;

struct cache_entry {
    char *host;
    char *ips;
    struct cache_entry *next;
};

static struct cache_entry *g_cache;

struct lookup {
    char *domain;
    char *host;
    char *black_ip;
    int mode;
    int from_cache;
    char *ips;
};

static struct in_addr *ipv4_of(const struct addrinfo *ai) {
    return &((struct sockaddr_in *) ai->ai_addr)->sin_addr;
}

/* The IPv4 addresses of host, each once, joined by ','; "" when it doesn't resolve. */
static char *resolve(const char *host) {
    struct addrinfo hints = {0}, *list = NULL;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    size_t capacity = 256, used = 0;
    char *ips = calloc(1, capacity);
    if (*host == '\0' || getaddrinfo(host, NULL, &hints, &list) != 0) {
        return ips;
    }
    for (struct addrinfo *ai = list; ai != NULL; ai = ai->ai_next) {
        struct in_addr *addr = ipv4_of(ai);
        int seen = 0;
        for (struct addrinfo *before = list; before != ai && !seen; before = before->ai_next) {
            seen = memcmp(ipv4_of(before), addr, sizeof(*addr)) == 0;
        }
        if (seen) {
            continue;
        }
        char ip[INET_ADDRSTRLEN];
        inet_ntop(AF_INET, addr, ip, sizeof(ip));
        size_t len = strlen(ip);
        if (used + len + 2 > capacity) {
            capacity = 2 * (used + len + 2);
            ips = realloc(ips, capacity);
        }
        used += sprintf(ips + used, "%s%s", used ? "," : "", ip);
    }
    freeaddrinfo(list);
    return ips;
}

/* ips less the address black_ip. */
static char *without(const char *ips, const char *black_ip) {
    char *kept_ips = calloc(1, strlen(ips) + 1);
    char *copy = strdup(ips), *save = NULL;
    for (char *ip = strtok_r(copy, ",", &save); ip != NULL; ip = strtok_r(NULL, ",", &save)) {
        if (strcmp(ip, black_ip) != 0) {
            if (*kept_ips) {
                strcat(kept_ips, ",");
            }
            strcat(kept_ips, ip);
        }
    }
    free(copy);
    return kept_ips;
}

static struct lookup *new_lookup(JNIEnv *env, jstring domain, jstring black_ip, jint mode) {
    struct lookup *l = calloc(1, sizeof(*l));
    l->domain = dup_jstring(env, domain);
    l->black_ip = dup_jstring(env, black_ip);
    l->mode = mode;
    char *host = l->domain;
    if (strncmp(host, "http://", 7) == 0) {
        host += 7;
    } else if (strncmp(host, "https://", 8) == 0) {
        host += 8;
    }
    host = strndup(host, strcspn(host, ":"));
    char *start = host, *end = host + strlen(host);
    while (*start != '\0' && (unsigned char) *start <= ' ') {
        start++;
    }
    while (end > start && (unsigned char) end[-1] <= ' ') {
        end--;
    }
    l->host = strndup(start, end - start);
    free(host);
    return l;
}

/* Answers from the cache in DNS mode, else from the resolver; leaves out black_ip. */
static void run_lookup(struct lookup *l) {
    char *ips = NULL;
    pthread_mutex_lock(&g_lock);
    for (struct cache_entry *e = g_cache; e != NULL && l->mode == 0; e = e->next) {
        if (strcmp(e->host, l->host) == 0) {
            ips = strdup(e->ips);
            l->from_cache = 1;
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (ips == NULL) {
        ips = resolve(l->host);
        if (l->mode == 0 && *ips) {
            struct cache_entry *e = malloc(sizeof(*e));
            e->host = strdup(l->host);
            e->ips = strdup(ips);
            pthread_mutex_lock(&g_lock);
            e->next = g_cache;
            g_cache = e;
            pthread_mutex_unlock(&g_lock);
        }
    }
    l->ips = without(ips, l->black_ip);
    free(ips);
}

static void lookup_metric(JNIEnv *env, struct lookup *l) {
    char *config = kept(&g_config);
    const char *pairs[] = {"domain", l->domain, "mode", l->mode == 1 ? "1" : "0", "ips", l->ips,
            "config", config};
    send_metric(env, "rdns_lookup", pairs, 4);
    free(config);
}

static void free_lookup(struct lookup *l) {
    free(l->domain);
    free(l->host);
    free(l->black_ip);
    free(l->ips);
    free(l);
}

static void event(JNIEnv *env, const char *pre_domain, int event_id, const char *dns_ip,
        const char *ips) {
    jstring pre = (*env)->NewStringUTF(env, pre_domain);
    jstring dns = (*env)->NewStringUTF(env, dns_ip);
    jstring all = (*env)->NewStringUTF(env, ips);
    (*env)->CallStaticVoidMethod(env, g_rdns_jni, g_event_callback, pre, event_id, dns, all);
    java_threw(env);
    (*env)->DeleteLocalRef(env, pre);
    (*env)->DeleteLocalRef(env, dns);
    (*env)->DeleteLocalRef(env, all);
}

static void *run_async_lookup(void *arg) {
    struct lookup *l = arg;
    run_lookup(l);
    char *pre = strdup(l->host);
    for (char *p = pre; *p; p++) {
        *p = (char) toupper((unsigned char) *p);
    }
    JNIEnv *env = attach();
    if (l->mode == 1) {
        event(env, pre, 5, "", l->ips);
    } else if (l->from_cache) {
        event(env, pre, 1, "", l->ips);
    } else {
        char *copy = strdup(l->ips), *save = NULL;
        for (char *ip = strtok_r(copy, ",", &save); ip != NULL; ip = strtok_r(NULL, ",", &save)) {
            event(env, pre, 2, ip, "");
        }
        free(copy);
        event(env, pre, 4, "", "");
    }
    lookup_metric(env, l);
    (*g_vm)->DetachCurrentThread(g_vm);
    free(pre);
    free_lookup(l);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_network_rdns_RdnsJni_initialize(JNIEnv *env, jobject thiz,
        jstring work_path, jstring log_server, jstring params) {
    char *path = dup_jstring(env, work_path);
    int ok = *path != '\0';
    keep(&g_work_path, path);
    keep(&g_log_server, dup_jstring(env, log_server));
    keep(&g_rdns_params, dup_jstring(env, params));
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_network_rdns_RdnsJni_updateConfig(JNIEnv *env, jobject thiz,
        jstring json) {
    keep(&g_config, dup_jstring(env, json));
}

JNIEXPORT jint JNICALL Java_com_network_rdns_RdnsJni_getHostByName(JNIEnv *env, jobject thiz,
        jboolean sync, jstring domain, jint tm_secs, jstring black_ip, jbyteArray out_buffer,
        jint mode) {
    struct lookup *l = new_lookup(env, domain, black_ip, mode);
    if (!sync) {
        pthread_t thread;
        pthread_create(&thread, NULL, run_async_lookup, l);
        pthread_detach(thread);
        return 0;
    }
    run_lookup(l);
    int length = out_buffer == NULL ? 0 : (*env)->GetArrayLength(env, out_buffer);
    if (length > 0) {
        int size = (int) strlen(l->ips);
        size = size < length - 1 ? size : length - 1;
        (*env)->SetByteArrayRegion(env, out_buffer, 0, size, (const jbyte *) l->ips);
        (*env)->SetByteArrayRegion(env, out_buffer, size, 1, (const jbyte *) "");
    }
    int event_id = l->mode == 1 ? 5 : (l->from_cache ? 1 : 4);
    lookup_metric(env, l);
    free_lookup(l);
    return event_id;
}
