/*
 * Stand-in for the native moq_ffi library, which can't be had here. It implements the functions
 * that the Kotlin bindings in uniffi.moq call, with the same FFI conventions (handles, RustBuffers,
 * call status, polled futures), for one process: broadcasts, tracks and groups live in memory; a
 * server binds a real UDP socket, and clients of the same process reach it through that address.
 * OpenSSL makes, reads and checks the certificates; cJSON reads and writes the catalog.
 */
#include <arpa/inet.h>
#include <cjson/cJSON.h>
#include <ctype.h>
#include <errno.h>
#include <netdb.h>
#include <openssl/pem.h>
#include <openssl/x509v3.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>

/* The media formats and audio codecs that the stand-in knows. */
static const char *FORMATS[] = {"h264", "h265", "av1", "vp9", NULL};
static const char *CODECS[] = {"opus", "aac", NULL};

typedef struct { uint64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;
typedef void (*Callback)(uint64_t data, int8_t poll);

/* MoqException tags, as FfiConverterTypeMoqError numbers them. */
enum { PROTOCOL = 1, MEDIA, JSON_TRACK = 4, AUDIO, URL, CANCELLED = 10, CLOSED, CONNECT, BIND,
       ALREADY_RESPONDED = 15, CODEC, JSON, UNAUTHORIZED = 19, FORBIDDEN };
/* Object kinds, and the kinds of a track. */
enum { BROADCAST, DYNAMIC, TRACK, PRODUCER, CONSUMER, GROUP, SERVER, REQUEST, SESSION, ORIGIN, CLIENT };
enum { PLAIN, JSON_KIND, JSON_STREAM_KIND, MEDIA_KIND, AUDIO_KIND };

/* ---- buffers ---- */

static RustBuffer rb_new(uint64_t capacity) {
    RustBuffer b = {capacity, 0, malloc(capacity ? capacity : 1)};
    return b;
}

static void put(RustBuffer *b, const void *p, uint64_t n) {
    if (b->len + n > b->capacity) b->data = realloc(b->data, b->capacity = 2 * (b->len + n));
    memcpy(b->data + b->len, p, n);
    b->len += n;
}

/* Big-endian integer of n bytes. */
static void put_int(RustBuffer *b, uint64_t v, int n) {
    uint8_t x[8];
    for (int i = 0; i < n; i++) x[i] = v >> 8 * (n - 1 - i);
    put(b, x, n);
}

static void put_bytes(RustBuffer *b, const void *p, uint64_t n) {
    put_int(b, n, 4);
    put(b, p, n);
}

typedef struct { RustBuffer b; uint64_t pos; } Reader;

static uint64_t get_int(Reader *r, int n) {
    uint64_t v = 0;
    for (int i = 0; i < n && r->pos < r->b.len; i++) v = v << 8 | r->b.data[r->pos++];
    return v;
}

/* A length-prefixed string, NUL-terminated. */
static char *get_str(Reader *r) {
    uint64_t n = get_int(r, 4);
    if (n > r->b.len - r->pos) n = r->b.len - r->pos;
    char *s = malloc(n + 1);
    memcpy(s, r->b.data + r->pos, n);
    s[n] = 0;
    r->pos += n;
    return s;
}

/* A top-level string argument: the bare UTF-8. Frees the buffer. */
static char *str_arg(RustBuffer b) {
    char *s = malloc(b.len + 1);
    memcpy(s, b.data, b.len);
    s[b.len] = 0;
    free(b.data);
    return s;
}

/* A sequence of strings, as a NULL-terminated array. Frees the buffer. */
static char **strv_arg(RustBuffer b) {
    Reader r = {b, 0};
    uint64_t n = get_int(&r, 4);
    char **v = calloc(n + 1, sizeof *v);
    for (uint64_t i = 0; i < n; i++) v[i] = get_str(&r);
    free(b.data);
    return v;
}

static void strv_free(char **v) {
    for (char **p = v; p && *p; p++) free(*p);
    free(v);
}

static int known(const char *name, const char **list) {
    while (*list && strcmp(*list, name)) list++;
    return *list != NULL;
}

/* Sets an error of the given MoqException tag; returns 0 so that checks can return it. */
static int fail(RustCallStatus *st, int tag, const char *msg) {
    RustBuffer b = rb_new(16);
    put_int(&b, tag, 4);
    put_bytes(&b, msg, strlen(msg));
    st->code = 1;
    st->error_buf = b;
    return 0;
}

/* ---- objects: a handle is the object's address, and each handle holds one reference ---- */

typedef struct Obj Obj;
struct Obj {
    int kind, refs;
    Obj *up;               /* the track of a producer, consumer or group; the broadcast of a dynamic handle */
    Obj **list; int n;     /* a broadcast's tracks; the requests a server was sent */
    Obj *pub, *cons;       /* the origins of a server, client, request or session */
    Obj *cpub, *ccons;     /* the client's origins of a request */
    char *name, *transport; /* a track's name; a request's URL and scheme */
    int type, compression; /* a track's kind */
    RustBuffer *groups;    /* a track's groups, one frame each */
    uint64_t ngroups, pos; /* a consumer's next group; a group's sequence */
    int ended, cancelled, finished, read, dynamics, listening, accepted, state, code;
    cJSON *catalog;        /* a broadcast's catalog sections */
    struct sockaddr_storage addr; socklen_t addrlen; int fd;
    char **certs, **keys, **hostnames, **fingerprints, **roots;
    int disable_verify, system_roots;
    X509 **x509; int nx509;
};

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static int changed;      /* set by any change that a waiting future may be waiting for */
static Obj listening;    /* the servers that listen, not counted as references */

static void unlock(void);
static Obj *obj(uint64_t h) { return (Obj *)(uintptr_t)h; }
static uint64_t handle(Obj *o) { return (uintptr_t)o; }
static Obj *ref(Obj *o) { if (o) o->refs++; return o; }

static Obj *new_obj(int kind) {
    Obj *o = calloc(1, sizeof *o);
    o->kind = kind;
    o->refs = 1;
    return o;
}

static void list_add(Obj *o, Obj *item) {
    o->list = realloc(o->list, (o->n + 1) * sizeof *o->list);
    o->list[o->n++] = item;
}

static void cancel_requests(Obj *server) {
    for (int i = 0; i < server->n; i++)
        if (!server->list[i]->state) server->list[i]->cancelled = 1;
    server->cancelled = changed = 1;
}

static void unref(Obj *o) {
    if (!o || --o->refs) return;
    if (o->kind == PRODUCER) o->up->ended = changed = 1;
    if (o->kind == DYNAMIC) o->up->dynamics--;
    if (o->kind == SERVER) {
        cancel_requests(o);
        for (int i = 0; i < listening.n; i++)
            if (listening.list[i] == o) listening.list[i] = listening.list[--listening.n];
        if (o->listening) close(o->fd);
    }
    for (int i = 0; i < o->n; i++) unref(o->list[i]);
    for (uint64_t i = 0; i < o->ngroups; i++) free(o->groups[i].data);
    for (int i = 0; i < o->nx509; i++) X509_free(o->x509[i]);
    unref(o->up), unref(o->pub), unref(o->cons), unref(o->cpub), unref(o->ccons);
    strv_free(o->certs), strv_free(o->keys), strv_free(o->hostnames), strv_free(o->fingerprints), strv_free(o->roots);
    cJSON_Delete(o->catalog);
    free(o->list), free(o->groups), free(o->x509), free(o->name), free(o->transport), free(o);
}

/* An optional object argument: a flag, then the handle. */
static Obj *opt_arg(RustBuffer b) {
    Reader r = {b, 0};
    Obj *o = get_int(&r, 1) ? obj(get_int(&r, 8)) : NULL;
    free(b.data);
    return o;
}

static void set_obj(Obj **slot, Obj *o) {
    unref(*slot);
    *slot = o;
}

static RustBuffer opt_handle(Obj *o) {
    RustBuffer b = rb_new(9);
    put_int(&b, o != NULL, 1);
    if (o) put_int(&b, handle(o), 8);
    return b;
}

static void lock(void) { pthread_mutex_lock(&mutex); }

/* Marks the object cancelled; waiting futures check it again. */
static void set_cancelled(uint64_t h) {
    lock();
    obj(h)->cancelled = changed = 1;
    unref(obj(h));
    unlock();
}

/* ---- futures ---- */

typedef struct Fut Fut;
struct Fut {
    int (*step)(Fut *);    /* under the lock: 1 once the result or the error is set */
    Obj *self, *req;       /* the object called; a client's request */
    int stage, code;
    int done; Callback cb; uint64_t data; /* a stored callback waits for a change */
    uint64_t u64; RustBuffer rb; RustCallStatus st;
    Fut *next;
};
static Fut *futures;

/* Unlocks; after a change, calls the stored callbacks (each once) to ask for another poll. */
static void unlock(void) {
    int n = 0, more = 0;
    Callback cbs[64]; uint64_t data[64];
    for (Fut *f = futures; changed && f; f = f->next)
        if (f->cb && n < 64) cbs[n] = f->cb, data[n++] = f->data, f->cb = NULL;
        else if (f->cb) more = 1;
    changed = more;
    pthread_mutex_unlock(&mutex);
    for (int i = 0; i < n; i++) cbs[i](data[i], 1);
}

static uint64_t future(uint64_t self, int (*step)(Fut *)) {
    Fut *f = calloc(1, sizeof *f);
    f->self = obj(self);
    f->step = step;
    lock();
    f->next = futures;
    futures = f;
    unlock();
    return (uintptr_t)f;
}

static void poll(uint64_t h, Callback cb, uint64_t data) {
    Fut *f = (Fut *)(uintptr_t)h;
    lock();
    int done = f->done = f->done || f->step(f);
    if (!done) f->cb = cb, f->data = data;
    unlock();
    if (done) cb(data, 0);
}

static Fut *complete(uint64_t h, RustCallStatus *st) {
    Fut *f = (Fut *)(uintptr_t)h;
    lock();
    *st = f->st;
    memset(&f->st, 0, sizeof f->st);
    unlock();
    return f;
}

static void future_free(uint64_t h) {
    Fut *f = (Fut *)(uintptr_t)h;
    lock();
    for (Fut **p = &futures; *p; p = &(*p)->next)
        if (*p == f) { *p = f->next; break; }
    Callback cb = f->cb;
    unref(f->self), unref(f->req);
    unlock();
    if (cb) cb(f->data, 0);
    free(f->rb.data), free(f->st.error_buf.data), free(f);
}

void ffi_moq_ffi_rust_future_poll_void(uint64_t f, Callback cb, uint64_t data) { poll(f, cb, data); }
void ffi_moq_ffi_rust_future_poll_u64(uint64_t f, Callback cb, uint64_t data) { poll(f, cb, data); }
void ffi_moq_ffi_rust_future_poll_rust_buffer(uint64_t f, Callback cb, uint64_t data) { poll(f, cb, data); }
void ffi_moq_ffi_rust_future_complete_void(uint64_t f, RustCallStatus *st) { complete(f, st); }
uint64_t ffi_moq_ffi_rust_future_complete_u64(uint64_t f, RustCallStatus *st) { return complete(f, st)->u64; }
RustBuffer ffi_moq_ffi_rust_future_complete_rust_buffer(uint64_t f, RustCallStatus *st) {
    Fut *fut = complete(f, st);
    RustBuffer b = fut->rb;
    memset(&fut->rb, 0, sizeof b);
    return b;
}
void ffi_moq_ffi_rust_future_free_void(uint64_t f) { future_free(f); }
void ffi_moq_ffi_rust_future_free_u64(uint64_t f) { future_free(f); }
void ffi_moq_ffi_rust_future_free_rust_buffer(uint64_t f) { future_free(f); }

RustBuffer ffi_moq_ffi_rustbuffer_alloc(uint64_t size, RustCallStatus *st) { return rb_new(size); }
void ffi_moq_ffi_rustbuffer_free(RustBuffer b, RustCallStatus *st) { free(b.data); }

/* clone and free for every object type */
#define HANDLES(type) \
    uint64_t uniffi_moq_ffi_fn_clone_##type(uint64_t h, RustCallStatus *st) { lock(); ref(obj(h)); unlock(); return h; } \
    void uniffi_moq_ffi_fn_free_##type(uint64_t h, RustCallStatus *st) { lock(); unref(obj(h)); unlock(); }
HANDLES(moqbroadcastproducer) HANDLES(moqbroadcastconsumer) HANDLES(moqbroadcastdynamic)
HANDLES(moqtrackproducer) HANDLES(moqtrackconsumer) HANDLES(moqgroupconsumer)
HANDLES(moqmediaproducer) HANDLES(moqmediastreamproducer) HANDLES(moqmediaconsumer)
HANDLES(moqcatalogconsumer) HANDLES(moqjsonproducer) HANDLES(moqjsonconsumer)
HANDLES(moqjsonstreamproducer) HANDLES(moqjsonstreamconsumer) HANDLES(moqaudioproducer)
HANDLES(moqaudioconsumer) HANDLES(moqserver) HANDLES(moqrequest) HANDLES(moqsession)
HANDLES(moqoriginproducer) HANDLES(moqclient)

/* ---- broadcasts, tracks and groups ---- */

static Obj *find(Obj *b, const char *name) {
    for (int i = 0; i < b->n; i++)
        if (!strcmp(b->list[i]->name, name)) return b->list[i];
    return NULL;
}

static Obj *add_track(Obj *b, const char *name, int type, RustCallStatus *st) {
    if (find(b, name)) return fail(st, PROTOCOL, "a track of that name exists"), NULL;
    Obj *t = new_obj(TRACK);
    t->name = strdup(name);
    t->type = type;
    list_add(b, t);
    return t;
}

static void write_group(Obj *t, const void *frame, uint64_t n) {
    t->groups = realloc(t->groups, (t->ngroups + 1) * sizeof *t->groups);
    t->groups[t->ngroups] = rb_new(n);
    put(&t->groups[t->ngroups++], frame, n);
    changed = 1;
}

static void write_catalog(Obj *b) {
    char *s = cJSON_PrintUnformatted(b->catalog);
    write_group(find(b, "catalog"), s, strlen(s));
    free(s);
}

/* A producer's handle for the track; 0 when there is none. */
static uint64_t producer(Obj *t) {
    if (!t) return 0;
    Obj *p = new_obj(PRODUCER);
    p->up = ref(t);
    return handle(p);
}

/* A consumer's handle for the track, starting at its newest group. */
static uint64_t consumer(Obj *t) {
    if (!t) return 0;
    Obj *c = new_obj(CONSUMER);
    c->up = ref(t);
    c->pos = t->ngroups ? t->ngroups - 1 : 0;
    return handle(c);
}

/* The track to subscribe to, of that kind; an unknown plain track is made while a dynamic handle is open. */
static Obj *lookup(Obj *b, const char *name, int type, int compression, int err, RustCallStatus *st) {
    Obj *t = find(b, name);
    if (!t && type == PLAIN && b->dynamics) t = add_track(b, name, PLAIN, st);
    if (!t) return fail(st, err, "no track of that name"), NULL;
    if (type != PLAIN && (t->type != type || t->compression != compression))
        return fail(st, err, "the track is of another kind"), NULL;
    return t;
}

static int is_open(Obj *b, RustCallStatus *st) {
    return b->finished ? fail(st, CLOSED, "the broadcast is finished") : 1;
}

/* The name of a new media track: the format, then format-1, format-2, ... */
static char *media_name(Obj *b, const char *format) {
    char *name = malloc(strlen(format) + 16);
    strcpy(name, format);
    for (int i = 1; find(b, name); i++) sprintf(name, "%s-%d", format, i);
    return name;
}

static int check_audio(const char *codec, uint64_t rate, uint64_t channels, RustCallStatus *st) {
    if (!rate || !channels) return fail(st, AUDIO, "zero sample rate or channel count");
    return known(codec, CODECS) ? 1 : fail(st, AUDIO, "unknown audio codec");
}

uint64_t uniffi_moq_ffi_fn_constructor_moqbroadcastproducer_new(RustCallStatus *st) {
    Obj *b = new_obj(BROADCAST);
    b->catalog = cJSON_CreateObject();
    add_track(b, "catalog", PLAIN, st);
    return handle(b);
}

/* A JSON config's compression flag, at that offset. Frees the buffer. */
static int compression_of(RustBuffer config, int offset) {
    Reader r = {config, offset};
    int compression = get_int(&r, 1);
    free(config.data);
    return compression;
}

/* Ends a call that its arguments refused. */
static uint64_t refuse(uint64_t h, RustBuffer name) {
    free(name.data);
    lock();
    unref(obj(h));
    unlock();
    return 0;
}

/* Publishes a new track of that kind. */
static uint64_t publish(uint64_t h, RustBuffer name, int type, int compression, RustCallStatus *st) {
    char *n = str_arg(name);
    uint64_t p = 0;
    lock();
    Obj *t = is_open(obj(h), st) ? add_track(obj(h), n, type, st) : NULL;
    if (t) t->compression = compression, p = producer(t);
    unref(obj(h));
    unlock();
    free(n);
    return p;
}

uint64_t uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_track(uint64_t h, RustBuffer name, RustCallStatus *st) {
    return publish(h, name, PLAIN, 0, st);
}

uint64_t uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_json(uint64_t h, RustBuffer name, RustBuffer config, RustCallStatus *st) {
    return publish(h, name, JSON_KIND, compression_of(config, 4), st);
}

uint64_t uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_json_stream(uint64_t h, RustBuffer name, RustBuffer config, RustCallStatus *st) {
    return publish(h, name, JSON_STREAM_KIND, compression_of(config, 0), st);
}

uint64_t uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_audio(uint64_t h, RustBuffer name, RustBuffer input, RustBuffer output, RustCallStatus *st) {
    Reader in = {input, 0}, out = {output, 0};
    uint64_t rate = get_int(&in, 4), channels = get_int(&in, 4);
    char *codec = get_str(&out);
    int ok = check_audio(codec, rate, channels, st);
    free(codec), free(input.data), free(output.data);
    return ok ? publish(h, name, AUDIO_KIND, 0, st) : refuse(h, name);
}

static uint64_t publish_media(uint64_t h, RustBuffer format, RustCallStatus *st) {
    char *f = str_arg(format), *n = NULL;
    uint64_t p = 0;
    lock();
    if (is_open(obj(h), st) && (known(f, FORMATS) || fail(st, CODEC, "unknown media format")))
        p = producer(add_track(obj(h), n = media_name(obj(h), f), MEDIA_KIND, st));
    unref(obj(h));
    unlock();
    free(f), free(n);
    return p;
}

uint64_t uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_media(uint64_t h, RustBuffer format, RustBuffer init, RustCallStatus *st) {
    free(init.data);
    return publish_media(h, format, st);
}

uint64_t uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_media_stream(uint64_t h, RustBuffer format, RustCallStatus *st) {
    return publish_media(h, format, st);
}

/* The media producer is the track's producer itself, which the call's handle now holds. */
uint64_t uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_media_on_track(uint64_t h, uint64_t track, RustBuffer format, RustBuffer init, RustCallStatus *st) {
    char *f = str_arg(format);
    uint64_t p = 0;
    free(init.data);
    lock();
    if (is_open(obj(h), st) && (known(f, FORMATS) || fail(st, CODEC, "unknown media format")))
        obj(track)->up->type = MEDIA_KIND, p = track;
    else
        unref(obj(track));
    unref(obj(h));
    unlock();
    free(f);
    return p;
}

uint64_t uniffi_moq_ffi_fn_method_moqbroadcastproducer_consume(uint64_t h, RustCallStatus *st) {
    lock();
    int open = is_open(obj(h), st);
    if (!open) unref(obj(h));
    unlock();
    return open ? h : 0;
}

uint64_t uniffi_moq_ffi_fn_method_moqbroadcastproducer_dynamic(uint64_t h, RustCallStatus *st) {
    Obj *d = NULL;
    lock();
    if (is_open(obj(h), st)) {
        d = new_obj(DYNAMIC);
        d->up = ref(obj(h));
        obj(h)->dynamics++;
    }
    unref(obj(h));
    unlock();
    return handle(d);
}

void uniffi_moq_ffi_fn_method_moqbroadcastproducer_finish(uint64_t h, RustCallStatus *st) {
    lock();
    if (is_open(obj(h), st)) obj(h)->finished = find(obj(h), "catalog")->ended = changed = 1;
    unref(obj(h));
    unlock();
}

void uniffi_moq_ffi_fn_method_moqbroadcastproducer_set_catalog_section(uint64_t h, RustBuffer name, RustBuffer value, RustCallStatus *st) {
    char *n = str_arg(name), *v = str_arg(value);
    cJSON *json = cJSON_Parse(v);
    lock();
    if (is_open(obj(h), st) && (json || fail(st, JSON, "the value is not JSON"))) {
        cJSON_DeleteItemFromObjectCaseSensitive(obj(h)->catalog, n);
        cJSON_AddItemToObject(obj(h)->catalog, n, json);
        json = NULL;
        write_catalog(obj(h));
    }
    unref(obj(h));
    unlock();
    cJSON_Delete(json);
    free(n), free(v);
}

void uniffi_moq_ffi_fn_method_moqbroadcastproducer_remove_catalog_section(uint64_t h, RustBuffer name, RustCallStatus *st) {
    char *n = str_arg(name);
    lock();
    if (is_open(obj(h), st)) {
        cJSON_DeleteItemFromObjectCaseSensitive(obj(h)->catalog, n);
        write_catalog(obj(h));
    }
    unref(obj(h));
    unlock();
    free(n);
}

/* Subscribes to a track of that kind; err is the error when there is none. */
static uint64_t subscribe(uint64_t h, RustBuffer name, int type, int compression, int err, RustCallStatus *st) {
    char *n = str_arg(name);
    lock();
    uint64_t c = consumer(lookup(obj(h), n, type, compression, err, st));
    unref(obj(h));
    unlock();
    free(n);
    return c;
}

uint64_t uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_track(uint64_t h, RustBuffer name, RustCallStatus *st) {
    return subscribe(h, name, PLAIN, 0, PROTOCOL, st);
}

uint64_t uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_json(uint64_t h, RustBuffer name, RustBuffer config, RustCallStatus *st) {
    return subscribe(h, name, JSON_KIND, compression_of(config, 4), JSON_TRACK, st);
}

uint64_t uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_json_stream(uint64_t h, RustBuffer name, RustBuffer config, RustCallStatus *st) {
    return subscribe(h, name, JSON_STREAM_KIND, compression_of(config, 0), JSON_TRACK, st);
}

uint64_t uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_media(uint64_t h, RustBuffer name, RustBuffer container, int64_t max_latency_ms, RustCallStatus *st) {
    free(container.data);
    return subscribe(h, name, MEDIA_KIND, 0, MEDIA, st);
}

uint64_t uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_audio(uint64_t h, RustBuffer name, RustBuffer catalog_audio, RustBuffer output, RustCallStatus *st) {
    Reader in = {catalog_audio, 0}, out = {output, 0};
    char *codec = get_str(&in);
    uint64_t rate = get_int(&in, 4), channels = get_int(&in, 4);
    int ok = check_audio(codec, rate, channels, st) && check_audio(codec, get_int(&out, 4), get_int(&out, 4), st);
    free(codec), free(catalog_audio.data), free(output.data);
    return ok ? subscribe(h, name, AUDIO_KIND, 0, AUDIO, st) : refuse(h, name);
}

uint64_t uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_catalog(uint64_t h, RustCallStatus *st) {
    lock();
    uint64_t c = consumer(find(obj(h), "catalog"));
    unref(obj(h));
    unlock();
    return c;
}

void uniffi_moq_ffi_fn_method_moqtrackproducer_write_frame(uint64_t h, RustBuffer payload, RustCallStatus *st) {
    Reader r = {payload, 0};
    uint64_t n = get_int(&r, 4);
    lock();
    write_group(obj(h)->up, payload.data + 4, n < payload.len - 4 ? n : payload.len - 4);
    unref(obj(h));
    unlock();
    free(payload.data);
}

/* The next group, or none once the track has ended. */
static int recv_group(Fut *f) {
    Obj *c = f->self, *t = c->up, *g = NULL;
    if (c->pos >= t->ngroups && !t->ended) return 0;
    if (c->pos < t->ngroups) {
        g = new_obj(GROUP);
        g->up = ref(t);
        g->pos = c->pos++;
    }
    f->rb = opt_handle(g);
    return 1;
}

uint64_t uniffi_moq_ffi_fn_method_moqtrackconsumer_recv_group(uint64_t h) { return future(h, recv_group); }

/* The group's one frame, then none. */
static int read_frame(Fut *f) {
    Obj *g = f->self;
    if (g->cancelled) return !fail(&f->st, CANCELLED, "the group read was cancelled");
    f->rb = rb_new(16);
    put_int(&f->rb, !g->read, 1);
    if (!g->read) put_bytes(&f->rb, g->up->groups[g->pos].data, g->up->groups[g->pos].len);
    g->read = 1;
    return 1;
}

uint64_t uniffi_moq_ffi_fn_method_moqgroupconsumer_read_frame(uint64_t h) { return future(h, read_frame); }

void uniffi_moq_ffi_fn_method_moqgroupconsumer_cancel(uint64_t h, RustCallStatus *st) { set_cancelled(h); }

uint64_t uniffi_moq_ffi_fn_method_moqgroupconsumer_sequence(uint64_t h, RustCallStatus *st) {
    lock();
    uint64_t seq = obj(h)->pos;
    unref(obj(h));
    unlock();
    return seq;
}

/* ---- servers and requests ---- */

/* Splits "host:port", with an IPv6 host in brackets; 0 when it doesn't parse. */
static int split(const char *s, char *host, char *port) {
    const char *colon = strrchr(s, ':');
    if (*s == '[') {
        const char *end = strchr(s, ']');
        if (!end || end + 1 != colon || end - s > 200) return 0;
        sprintf(host, "%.*s", (int)(end - s - 1), s + 1);
    } else {
        if (!colon || memchr(s, ':', colon - s) || colon - s > 200) return 0;
        sprintf(host, "%.*s", (int)(colon - s), s);
    }
    if (!colon[1] || strlen(colon + 1) > 5 || strspn(colon + 1, "0123456789") != strlen(colon + 1)) return 0;
    strcpy(port, colon + 1);
    return atoi(port) <= 65535;
}

static struct addrinfo *resolve(const char *host, const char *port, int flags) {
    struct addrinfo hints = {.ai_flags = flags | AI_NUMERICSERV, .ai_socktype = SOCK_DGRAM}, *ai = NULL;
    return getaddrinfo(host, port, &hints, &ai) ? NULL : ai;
}

/* Reads "host:port" into the object's address; 0 when it isn't one. */
static int set_addr(Obj *o, const char *s, int flags) {
    char host[256], port[8];
    struct addrinfo *ai = split(s, host, port) ? resolve(host, port, flags) : NULL;
    if (!ai) return 0;
    memcpy(&o->addr, ai->ai_addr, o->addrlen = ai->ai_addrlen);
    freeaddrinfo(ai);
    return 1;
}

static const uint8_t *ip_of(const void *a, int *len) {
    const struct sockaddr *sa = a;
    *len = sa->sa_family == AF_INET6 ? 16 : 4;
    return sa->sa_family == AF_INET6 ? (uint8_t *)&((struct sockaddr_in6 *)a)->sin6_addr : (uint8_t *)&((struct sockaddr_in *)a)->sin_addr;
}

static int port_of(const void *a) {
    const struct sockaddr *sa = a;
    return sa->sa_family == AF_INET6 ? ((struct sockaddr_in6 *)a)->sin6_port : ((struct sockaddr_in *)a)->sin_port;
}

/* Whether a client dialling this address reaches the server bound to `bound`. */
static int reaches(const void *addr, const void *bound) {
    static const uint8_t any[16];
    int n, m;
    const uint8_t *x = ip_of(addr, &n), *y = ip_of(bound, &m);
    return port_of(addr) == port_of(bound) && (!memcmp(y, any, m) || (n == m && !memcmp(x, y, n)));
}

static void fingerprint(X509 *x, char *hex) {
    unsigned char md[32];
    unsigned n = 0;
    X509_digest(x, EVP_sha256(), md, &n);
    for (unsigned i = 0; i < n; i++) sprintf(hex + 2 * i, "%02x", md[i]);
}

static void add_x509(Obj *s, X509 *x) {
    s->x509 = realloc(s->x509, (s->nx509 + 1) * sizeof *s->x509);
    s->x509[s->nx509++] = x;
}

/* A self-signed certificate for the hostnames, with a new P-256 key. */
static X509 *generate(char **hostnames) {
    EVP_PKEY *key = EVP_EC_gen("P-256");
    X509 *x = X509_new();
    char san[1024] = "";
    unsigned char ip[16];
    X509_set_version(x, 2);
    ASN1_INTEGER_set(X509_get_serialNumber(x), 1);
    X509_gmtime_adj(X509_getm_notBefore(x), 0);
    X509_gmtime_adj(X509_getm_notAfter(x), 14 * 86400);
    X509_set_pubkey(x, key);
    X509_NAME_add_entry_by_txt(X509_get_subject_name(x), "CN", MBSTRING_UTF8, (unsigned char *)hostnames[0], -1, -1, 0);
    X509_set_issuer_name(x, X509_get_subject_name(x));
    for (char **h = hostnames; *h && strlen(san) + strlen(*h) < 1000; h++) {
        int is_ip = inet_pton(AF_INET, *h, ip) == 1 || inet_pton(AF_INET6, *h, ip) == 1;
        sprintf(san + strlen(san), "%s%s:%s", *san ? "," : "", is_ip ? "IP" : "DNS", *h);
    }
    X509_EXTENSION *ext = X509V3_EXT_conf_nid(NULL, NULL, NID_subject_alt_name, san);
    X509_add_ext(x, ext, -1);
    X509_EXTENSION_free(ext);
    X509_sign(x, key, EVP_sha256());
    EVP_PKEY_free(key);
    return x;
}

/* Reads each certificate with the key of the same place, or makes one for the hostnames. */
static int load_certs(Obj *s, RustCallStatus *st) {
    while (s->nx509) X509_free(s->x509[--s->nx509]);
    for (int i = 0; s->certs && s->certs[i]; i++) {
        FILE *cf = fopen(s->certs[i], "r"), *kf = s->keys && s->keys[i] ? fopen(s->keys[i], "r") : NULL;
        X509 *x = cf ? PEM_read_X509(cf, NULL, NULL, NULL) : NULL;
        EVP_PKEY *key = kf ? PEM_read_PrivateKey(kf, NULL, NULL, NULL) : NULL;
        int ok = x && key && X509_check_private_key(x, key);
        if (cf) fclose(cf);
        if (kf) fclose(kf);
        EVP_PKEY_free(key);
        if (!ok) return X509_free(x), fail(st, BIND, !x ? "unreadable certificate" : !key ? "unreadable key" : "the key doesn't match the certificate");
        add_x509(s, x);
    }
    if (s->hostnames && *s->hostnames) add_x509(s, generate(s->hostnames));
    return s->nx509 ? 1 : fail(st, BIND, "no certificate");
}

uint64_t uniffi_moq_ffi_fn_constructor_moqserver_new(RustCallStatus *st) {
    Obj *s = new_obj(SERVER);
    set_addr(s, "[::]:443", AI_NUMERICHOST);
    return handle(s);
}

/* A server binds to a host:port, a client to an IP socket address. */
static void set_bind(uint64_t h, RustBuffer addr, int flags, RustCallStatus *st) {
    char *a = str_arg(addr);
    lock();
    if (!set_addr(obj(h), a, flags)) fail(st, BIND, "not a bind address");
    unref(obj(h));
    unlock();
    free(a);
}

void uniffi_moq_ffi_fn_method_moqserver_set_bind(uint64_t h, RustBuffer addr, RustCallStatus *st) { set_bind(h, addr, 0, st); }
void uniffi_moq_ffi_fn_method_moqclient_set_bind(uint64_t h, RustBuffer addr, RustCallStatus *st) { set_bind(h, addr, AI_NUMERICHOST, st); }

/* Replaces one of the object's string lists. */
#define SET_STRV(fn, field) \
    void fn(uint64_t h, RustBuffer v, RustCallStatus *st) { \
        char **list = strv_arg(v); \
        lock(); \
        strv_free(obj(h)->field); \
        obj(h)->field = list; \
        unref(obj(h)); \
        unlock(); \
    }
SET_STRV(uniffi_moq_ffi_fn_method_moqserver_set_tls_cert, certs)
SET_STRV(uniffi_moq_ffi_fn_method_moqserver_set_tls_key, keys)
SET_STRV(uniffi_moq_ffi_fn_method_moqserver_set_tls_generate, hostnames)
SET_STRV(uniffi_moq_ffi_fn_method_moqclient_set_tls_fingerprints, fingerprints)
SET_STRV(uniffi_moq_ffi_fn_method_moqclient_set_tls_roots, roots)

/* Replaces one of the object's origins with the optional argument. */
#define SET_ORIGIN(fn, field) \
    void fn(uint64_t h, RustBuffer origin, RustCallStatus *st) { \
        lock(); \
        set_obj(&obj(h)->field, opt_arg(origin)); \
        unref(obj(h)); \
        unlock(); \
    }
SET_ORIGIN(uniffi_moq_ffi_fn_method_moqserver_set_publish, pub)
SET_ORIGIN(uniffi_moq_ffi_fn_method_moqserver_set_consume, cons)
SET_ORIGIN(uniffi_moq_ffi_fn_method_moqrequest_set_publish, pub)
SET_ORIGIN(uniffi_moq_ffi_fn_method_moqrequest_set_consume, cons)
SET_ORIGIN(uniffi_moq_ffi_fn_method_moqclient_set_publish, pub)
SET_ORIGIN(uniffi_moq_ffi_fn_method_moqclient_set_consume, cons)

/* Binds the UDP socket and answers with its address. */
static int listen_step(Fut *f) {
    Obj *s = f->self;
    char text[INET6_ADDRSTRLEN + 2], host[INET6_ADDRSTRLEN];
    int n, fd = -1;
    if (s->cancelled) return !fail(&f->st, CANCELLED, "the server was cancelled");
    if (s->listening) return !fail(&f->st, BIND, "the server listens already");
    if (!load_certs(s, &f->st)) return 1;
    if ((fd = socket(s->addr.ss_family, SOCK_DGRAM, 0)) < 0 || bind(fd, (struct sockaddr *)&s->addr, s->addrlen)) {
        if (fd >= 0) close(fd);
        return !fail(&f->st, BIND, strerror(errno));
    }
    s->addrlen = sizeof s->addr;
    getsockname(fd, (struct sockaddr *)&s->addr, &s->addrlen);
    s->fd = fd;
    s->listening = 1;
    list_add(&listening, s);
    inet_ntop(s->addr.ss_family, ip_of(&s->addr, &n), host, sizeof host);
    sprintf(text, s->addr.ss_family == AF_INET6 ? "[%s]:%d" : "%s:%d", host, ntohs(port_of(&s->addr)));
    f->rb = rb_new(strlen(text));
    put(&f->rb, text, strlen(text));
    return 1;
}

uint64_t uniffi_moq_ffi_fn_method_moqserver_listen(uint64_t h) { return future(h, listen_step); }

/* The next request that a client sent, once there is one. */
static int accept_step(Fut *f) {
    Obj *s = f->self;
    if (s->cancelled) return !fail(&f->st, CANCELLED, "the server was cancelled");
    if (!s->listening) return !fail(&f->st, BIND, "the server doesn't listen");
    for (int i = 0; i < s->n; i++)
        if (!s->list[i]->accepted && !s->list[i]->cancelled) {
            s->list[i]->accepted = 1;
            f->rb = opt_handle(ref(s->list[i]));
            return 1;
        }
    return 0;
}

uint64_t uniffi_moq_ffi_fn_method_moqserver_accept(uint64_t h) { return future(h, accept_step); }

void uniffi_moq_ffi_fn_method_moqserver_cancel(uint64_t h, RustCallStatus *st) {
    lock();
    cancel_requests(obj(h));
    unref(obj(h));
    unlock();
}

RustBuffer uniffi_moq_ffi_fn_method_moqserver_cert_fingerprints(uint64_t h, RustCallStatus *st) {
    Obj *s = obj(h);
    RustBuffer b = rb_new(128);
    char hex[65];
    lock();
    if (!s->listening) fail(st, BIND, "the server doesn't listen");
    put_int(&b, s->listening ? s->nx509 : 0, 4);
    for (int i = 0; i < s->nx509; i++) fingerprint(s->x509[i], hex), put_bytes(&b, hex, 64);
    unref(s);
    unlock();
    return b;
}

static Obj *session(Obj *pub, Obj *cons) {
    Obj *s = new_obj(SESSION);
    s->pub = ref(pub);
    s->cons = ref(cons);
    return s;
}

static int check_answer(Fut *f) {
    Obj *r = f->self;
    if (r->cancelled) return fail(&f->st, CANCELLED, "the request was cancelled");
    if (r->state) return fail(&f->st, ALREADY_RESPONDED, "the request was answered");
    return changed = 1;
}

static int ok_step(Fut *f) {
    if (check_answer(f)) f->self->state = 1, f->u64 = handle(session(f->self->pub, f->self->cons));
    return 1;
}

static int close_step(Fut *f) {
    if (check_answer(f)) f->self->state = 2, f->self->code = f->code;
    return 1;
}

uint64_t uniffi_moq_ffi_fn_method_moqrequest_ok(uint64_t h) { return future(h, ok_step); }

uint64_t uniffi_moq_ffi_fn_method_moqrequest_close(uint64_t h, int16_t code) {
    uint64_t f = future(h, close_step);
    ((Fut *)(uintptr_t)f)->code = (uint16_t)code;
    return f;
}

void uniffi_moq_ffi_fn_method_moqrequest_cancel(uint64_t h, RustCallStatus *st) { set_cancelled(h); }

RustBuffer uniffi_moq_ffi_fn_method_moqrequest_transport(uint64_t h, RustCallStatus *st) {
    lock();
    RustBuffer b = rb_new(16);
    put(&b, obj(h)->transport, strlen(obj(h)->transport));
    unref(obj(h));
    unlock();
    return b;
}

RustBuffer uniffi_moq_ffi_fn_method_moqrequest_url(uint64_t h, RustCallStatus *st) {
    lock();
    RustBuffer b = rb_new(64);
    put_int(&b, 1, 1);
    put_bytes(&b, obj(h)->name, strlen(obj(h)->name));
    unref(obj(h));
    unlock();
    return b;
}

/* ---- clients ---- */

uint64_t uniffi_moq_ffi_fn_constructor_moqoriginproducer_new(RustCallStatus *st) { return handle(new_obj(ORIGIN)); }

uint64_t uniffi_moq_ffi_fn_constructor_moqclient_new(RustCallStatus *st) { return handle(new_obj(CLIENT)); }

void uniffi_moq_ffi_fn_method_moqclient_cancel(uint64_t h, RustCallStatus *st) { set_cancelled(h); }

void uniffi_moq_ffi_fn_method_moqclient_set_tls_disable_verify(uint64_t h, int8_t disable, RustCallStatus *st) {
    lock();
    obj(h)->disable_verify = disable;
    unref(obj(h));
    unlock();
}

void uniffi_moq_ffi_fn_method_moqclient_set_tls_system_roots(uint64_t h, int8_t system_roots, RustCallStatus *st) {
    lock();
    obj(h)->system_roots = system_roots;
    unref(obj(h));
    unlock();
}

/* Verifies the certificate for the host against the client's roots, and the system's when asked or when it has none. */
static int verify(Obj *c, X509 *x, const char *host) {
    X509_STORE *store = X509_STORE_new();
    X509_STORE_CTX *ctx = X509_STORE_CTX_new();
    int ok = 1;
    for (char **p = c->roots; p && *p; p++) ok = ok && X509_STORE_load_file(store, *p);
    if (!c->roots || !*c->roots || c->system_roots) X509_STORE_set_default_paths(store);
    X509_STORE_CTX_init(ctx, store, x, NULL);
    X509_VERIFY_PARAM *param = X509_STORE_CTX_get0_param(ctx);
    if (!X509_VERIFY_PARAM_set1_ip_asc(param, host)) X509_VERIFY_PARAM_set1_host(param, host, 0);
    ok = ok && X509_verify_cert(ctx) == 1;
    X509_STORE_CTX_free(ctx);
    X509_STORE_free(store);
    return ok;
}

/* Whether the client trusts one of the server's certificates. */
static int trusted(Obj *c, Obj *s, const char *host) {
    char hex[65];
    if (c->disable_verify) return 1;
    for (int i = 0; i < s->nx509; i++) {
        fingerprint(s->x509[i], hex);
        for (char **p = c->fingerprints; p && *p; p++)
            if (!strcasecmp(*p, hex)) return 1;
        if (verify(c, s->x509[i], host)) return 1;
    }
    return 0;
}

/* Parses the URL, finds the server of this process on its host's port, checks its certificate and sends it the request. */
static int dial(Obj *c, Obj *r, RustCallStatus *st) {
    const char *url = r->name, *sep = strstr(url, "://");
    char authority[300], host[256], port[8];
    size_t n = sep ? sep - url : 0, len = sep ? strcspn(sep + 3, "/?#") : 0;
    Obj *s = NULL;
    if (!n || !isalpha((unsigned char)*url) || strspn(url, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+.-") < n || !len || len > 256)
        return fail(st, URL, "not a URL");
    sprintf(authority, "%.*s", (int)len, sep + 3);
    if (authority[len - 1] == ']' || !strchr(authority, ':')) strcat(authority, ":443");
    if (!split(authority, host, port)) return fail(st, URL, "not a URL");
    struct addrinfo *ai = resolve(host, port, 0);
    for (struct addrinfo *a = ai; a && !s; a = a->ai_next)
        for (int i = 0; i < listening.n && !s; i++)
            if (reaches(a->ai_addr, &listening.list[i]->addr)) s = listening.list[i];
    if (ai) freeaddrinfo(ai);
    if (!s || s->cancelled) return fail(st, CONNECT, "no server listens there");
    if (!trusted(c, s, host)) return fail(st, CONNECT, "the server's certificate isn't trusted");
    r->transport = strndup(url, n);
    r->pub = ref(s->pub), r->cons = ref(s->cons), r->cpub = ref(c->pub), r->ccons = ref(c->cons);
    list_add(s, ref(r));
    return changed = 1;
}

/* Sends the request, then waits for the server's answer. */
static int connect_step(Fut *f) {
    Obj *c = f->self, *r = f->req;
    if (c->cancelled) return !fail(&f->st, CANCELLED, "the client was cancelled");
    if (!f->stage && !dial(c, r, &f->st)) return 1;
    f->stage = 1;
    if (r->state == 2) return !fail(&f->st, r->code == 401 ? UNAUTHORIZED : r->code == 403 ? FORBIDDEN : CONNECT, "the server refused the session");
    if (r->state == 1 || r->cancelled) f->rb = opt_handle(r->state == 1 ? session(r->cpub, r->ccons) : NULL);
    return r->state == 1 || r->cancelled;
}

uint64_t uniffi_moq_ffi_fn_method_moqclient_connect(uint64_t h, RustBuffer url) {
    Obj *r = new_obj(REQUEST);
    r->name = str_arg(url);
    uint64_t f = future(h, connect_step);
    ((Fut *)(uintptr_t)f)->req = r;
    return f;
}
