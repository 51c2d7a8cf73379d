/*
 * Stand-in for the native on-device inference engine behind the Kotlin bindings. It is not the
 * real engine and runs no model: it exports the C functions that the bindings' _UniFFILib
 * declares, resolves models to files and folders on disk, reads their voice lists, and answers
 * run() with results computed from the input (text cut to a word budget, PCM audio whose length
 * follows the text, a clip's duration, a unit-length embedding, a description of images).
 *
 * Buffers that cross the boundary follow the bindings' converters: values inside a RustBuffer are
 * big-endian (i32 lengths and tags, optional flag bytes), while the envelope, config and result
 * travel as byte arrays holding their little-endian wire form.
 */
#include <errno.h>
#include <locale.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

typedef struct {
    int32_t capacity;
    int32_t len;
    uint8_t *data;
} RustBuffer;

typedef struct {
    int8_t code;
    RustBuffer error_buf;
} RustCallStatus;

typedef void (*ContinuationCallback)(size_t handle, int16_t poll_result);

enum { MODEL_NOT_FOUND = 1, INFERENCE_ERROR = 3, IO_ERROR = 8 };
enum { KIND_TEXT, KIND_AUDIO, KIND_EMBEDDING, KIND_IMAGE, KIND_MULTIPART };
enum { OUTPUT_TEXT, OUTPUT_AUDIO, OUTPUT_EMBEDDING };

#define PCM_SAMPLE_RATE 16000
#define SECONDS_PER_CHAR 0.06

/* ---- growable byte buffer, written big-endian (be_) or little-endian (le_) ---- */

typedef struct {
    uint8_t *data;
    size_t len, cap;
} Bytes;

static void put(Bytes *b, const void *src, size_t n) {
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2 + 16;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, src, n);
    b->len += n;
}

static void put_u8(Bytes *b, uint8_t v) { put(b, &v, 1); }

static void be_u32(Bytes *b, uint32_t v) {
    uint8_t x[4] = {v >> 24, v >> 16, v >> 8, v};
    put(b, x, 4);
}

static void be_str(Bytes *b, const char *s) {
    be_u32(b, (uint32_t)strlen(s));
    put(b, s, strlen(s));
}

static void be_opt_str(Bytes *b, const char *s) {
    put_u8(b, s != NULL);
    if (s) be_str(b, s);
}

static void le_u32(Bytes *b, uint32_t v) {
    uint8_t x[4] = {v, v >> 8, v >> 16, v >> 24};
    put(b, x, 4);
}

static void le_bytes(Bytes *b, const void *src, size_t n) {
    le_u32(b, (uint32_t)n);
    put(b, src, n);
}

static void le_str(Bytes *b, const char *s) { le_bytes(b, s, strlen(s)); }

static RustBuffer to_rust_buffer(Bytes *b) {
    RustBuffer r = {(int32_t)b->cap, (int32_t)b->len, b->data};
    if (!r.data) {
        r.data = malloc(1);
        r.capacity = 1;
    }
    return r;
}

/* ---- RustBuffer and errors ---- */

RustBuffer ffi_quamedor_uniffi_rustbuffer_alloc(int32_t size, RustCallStatus *status) {
    (void)status;
    RustBuffer r = {size, 0, calloc(size > 0 ? size : 1, 1)};
    return r;
}

void ffi_quamedor_uniffi_rustbuffer_free(RustBuffer buf, RustCallStatus *status) {
    (void)status;
    free(buf.data);
}

/* An error buffer: i32 tag, then the message as an i32 length and UTF-8 bytes. */
static RustBuffer error_buffer(int32_t tag, const char *message) {
    Bytes b = {0};
    be_u32(&b, (uint32_t)tag);
    be_str(&b, message);
    return to_rust_buffer(&b);
}

static void set_error(RustCallStatus *status, int32_t tag, const char *message) {
    status->code = 1;
    status->error_buf = error_buffer(tag, message);
}

/* A string argument: the whole buffer is its UTF-8 bytes. Takes ownership of the buffer. */
static char *take_string(RustBuffer buf) {
    char *s = malloc((size_t)buf.len + 1);
    memcpy(s, buf.data, (size_t)buf.len);
    s[buf.len] = 0;
    free(buf.data);
    return s;
}

/* ---- contract ---- */

int32_t ffi_quamedor_uniffi_uniffi_contract_version(void) { return 24; }

uint16_t uniffi_quamedor_uniffi_checksum_func_init_sdk_cache_dir(void) { return 59754; }
uint16_t uniffi_quamedor_uniffi_checksum_method_xybridmodel_default_voice_id(void) { return 623; }
uint16_t uniffi_quamedor_uniffi_checksum_method_xybridmodel_has_voices(void) { return 11425; }
uint16_t uniffi_quamedor_uniffi_checksum_method_xybridmodel_run(void) { return 27599; }
uint16_t uniffi_quamedor_uniffi_checksum_method_xybridmodel_voice(void) { return 56923; }
uint16_t uniffi_quamedor_uniffi_checksum_method_xybridmodel_voices(void) { return 2150; }
uint16_t uniffi_quamedor_uniffi_checksum_method_xybridmodelloader_load(void) { return 43654; }
uint16_t uniffi_quamedor_uniffi_checksum_constructor_xybridmodelloader_from_bundle(void) { return 7105; }
uint16_t uniffi_quamedor_uniffi_checksum_constructor_xybridmodelloader_from_registry(void) { return 17279; }

/* ---- cache directory ---- */

static char *cache_dir;

static int is_dir(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static int is_file(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

void uniffi_quamedor_uniffi_fn_func_init_sdk_cache_dir(RustBuffer path_buf, RustCallStatus *status) {
    char *path = take_string(path_buf);
    /* Creates each missing folder along the path; an empty path fails in mkdir. */
    for (char *p = path[0] ? path + 1 : path;; p++) {
        if (*p == '/' || *p == 0) {
            char c = *p;
            *p = 0;
            if (mkdir(path, 0755) != 0 && errno != EEXIST) {
                char message[4200];
                snprintf(message, sizeof message, "cannot create cache dir %.4096s: %s", path, strerror(errno));
                set_error(status, IO_ERROR, message);
                free(path);
                return;
            }
            *p = c;
            if (c == 0) break;
        }
    }
    free(cache_dir);
    cache_dir = path;
}

/* The cached folder of a registry id or repo, or NULL when no cache dir is set. */
static char *cached_path(const char *id) {
    if (!cache_dir) return NULL;
    char *path = malloc(strlen(cache_dir) + strlen(id) + 2);
    sprintf(path, "%s/%s", cache_dir, id);
    return path;
}

int8_t uniffi_quamedor_uniffi_fn_func_will_speculate_for_model(RustBuffer id_buf, RustCallStatus *status) {
    (void)status;
    char *id = take_string(id_buf);
    char *path = cached_path(id);
    int8_t cached = path && is_dir(path);
    free(path);
    free(id);
    return cached;
}

/* ---- models ---- */

typedef struct {
    char *fields[5]; /* id, name, gender, language, style; an empty field is NULL */
} Voice;

typedef struct {
    char *id;
    Voice *voices;
    size_t voice_count;
} Model;

/* Reads a voice list: one `id|name|gender|language|style` line per voice. */
static void read_voices(Model *m, const char *path) {
    FILE *f = fopen(path, "r");
    if (!f) return;
    char line[4096];
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (!line[0]) continue;
        m->voices = realloc(m->voices, (m->voice_count + 1) * sizeof(Voice));
        Voice *v = &m->voices[m->voice_count++];
        char *rest = line;
        for (int i = 0; i < 5; i++) {
            char *field = rest ? strsep(&rest, "|") : NULL;
            v->fields[i] = field && field[0] ? strdup(field) : NULL;
        }
        if (!v->fields[0]) v->fields[0] = strdup("");
        if (!v->fields[1]) v->fields[1] = strdup("");
    }
    fclose(f);
}

/* A file or folder's name without its extension. */
static char *base_name(const char *path) {
    size_t end = strlen(path);
    while (end > 1 && path[end - 1] == '/') end--;
    size_t start = end;
    while (start > 0 && path[start - 1] != '/') start--;
    char *name = strndup(path + start, end - start);
    char *dot = strrchr(name, '.');
    if (dot && dot != name) *dot = 0;
    return name;
}

/* Opens a model: `path` must be a folder (voices in voices.txt) or, for a bundle, a file that is the
 * voice list itself. Takes ownership of `id` and `path`. */
static Model *open_model(char *id, char *path, int bundle, const char *what, RustCallStatus *status) {
    if (!path || !(bundle ? is_file(path) : is_dir(path))) {
        char message[8400];
        if (path)
            snprintf(message, sizeof message, "%s not found: %.8192s", what, path);
        else
            snprintf(message, sizeof message, "%s not found: %.8192s (no cache dir set)", what, id);
        set_error(status, MODEL_NOT_FOUND, message);
        free(id);
        free(path);
        return NULL;
    }
    Model *m = calloc(1, sizeof(Model));
    m->id = id;
    if (bundle) {
        read_voices(m, path);
    } else {
        char *voices = malloc(strlen(path) + sizeof "/voices.txt");
        sprintf(voices, "%s/voices.txt", path);
        read_voices(m, voices);
        free(voices);
    }
    free(path);
    return m;
}

static Model *open_cached(RustBuffer id_buf, RustCallStatus *status) {
    char *id = take_string(id_buf);
    return open_model(id, cached_path(id), 0, "model", status);
}

void *uniffi_quamedor_uniffi_fn_constructor_xybridmodel_new(RustBuffer id, RustCallStatus *status) {
    return open_cached(id, status);
}

void *uniffi_quamedor_uniffi_fn_constructor_xybridmodel_from_registry_speculative(RustBuffer id, RustCallStatus *status) {
    return open_cached(id, status);
}

void *uniffi_quamedor_uniffi_fn_constructor_xybridmodel_from_huggingface(RustBuffer repo, RustCallStatus *status) {
    return open_cached(repo, status);
}

void *uniffi_quamedor_uniffi_fn_constructor_xybridmodel_from_bundle(RustBuffer path_buf, RustCallStatus *status) {
    char *path = take_string(path_buf);
    return open_model(base_name(path), path, 1, "bundle", status);
}

void *uniffi_quamedor_uniffi_fn_constructor_xybridmodel_from_directory(RustBuffer path_buf, RustCallStatus *status) {
    char *path = take_string(path_buf);
    return open_model(base_name(path), path, 0, "directory", status);
}

void uniffi_quamedor_uniffi_fn_free_xybridmodel(void *ptr, RustCallStatus *status) {
    (void)status;
    Model *m = ptr;
    for (size_t i = 0; i < m->voice_count; i++)
        for (int f = 0; f < 5; f++) free(m->voices[i].fields[f]);
    free(m->voices);
    free(m->id);
    free(m);
}

/* ---- voices ---- */

static void be_voice(Bytes *b, const Voice *v) {
    be_str(b, v->fields[0]);
    be_str(b, v->fields[1]);
    for (int i = 2; i < 5; i++) be_opt_str(b, v->fields[i]);
}

static const Voice *find_voice(const Model *m, const char *id) {
    for (size_t i = 0; i < m->voice_count; i++)
        if (strcmp(m->voices[i].fields[0], id) == 0) return &m->voices[i];
    return NULL;
}

int8_t uniffi_quamedor_uniffi_fn_method_xybridmodel_has_voices(void *ptr, RustCallStatus *status) {
    (void)status;
    return ((Model *)ptr)->voice_count > 0;
}

RustBuffer uniffi_quamedor_uniffi_fn_method_xybridmodel_voices(void *ptr, RustCallStatus *status) {
    (void)status;
    Model *m = ptr;
    Bytes b = {0};
    put_u8(&b, m->voice_count > 0);
    if (m->voice_count > 0) {
        be_u32(&b, (uint32_t)m->voice_count);
        for (size_t i = 0; i < m->voice_count; i++) be_voice(&b, &m->voices[i]);
    }
    return to_rust_buffer(&b);
}

RustBuffer uniffi_quamedor_uniffi_fn_method_xybridmodel_voice(void *ptr, RustBuffer id_buf, RustCallStatus *status) {
    (void)status;
    char *id = take_string(id_buf);
    const Voice *v = find_voice(ptr, id);
    free(id);
    Bytes b = {0};
    put_u8(&b, v != NULL);
    if (v) be_voice(&b, v);
    return to_rust_buffer(&b);
}

RustBuffer uniffi_quamedor_uniffi_fn_method_xybridmodel_default_voice_id(void *ptr, RustCallStatus *status) {
    (void)status;
    Model *m = ptr;
    Bytes b = {0};
    be_opt_str(&b, m->voice_count > 0 ? m->voices[0].fields[0] : NULL);
    return to_rust_buffer(&b);
}

/* ---- envelope parsing (little-endian wire form) ---- */

typedef struct {
    const uint8_t *p, *end;
    int failed;
} Reader;

static const uint8_t *take(Reader *r, size_t n) {
    if (r->failed || (size_t)(r->end - r->p) < n) {
        r->failed = 1;
        return NULL;
    }
    const uint8_t *at = r->p;
    r->p += n;
    return at;
}

static uint32_t le_read_u32(Reader *r) {
    const uint8_t *x = take(r, 4);
    return x ? x[0] | x[1] << 8 | x[2] << 16 | (uint32_t)x[3] << 24 : 0;
}

static uint32_t be_read_u32(Reader *r) {
    const uint8_t *x = take(r, 4);
    return x ? (uint32_t)x[0] << 24 | x[1] << 16 | x[2] << 8 | x[3] : 0;
}

/* A length-prefixed byte run; `len` receives its length. */
static const uint8_t *le_read_bytes(Reader *r, size_t *len) {
    *len = le_read_u32(r);
    return take(r, *len);
}

typedef struct Envelope {
    int kind;
    const uint8_t *bytes; /* text, audio or image bytes */
    size_t len;
    const uint8_t *format; /* image format */
    size_t format_len;
    float *values; /* embedding */
    size_t value_count;
    struct Envelope *parts;
    size_t part_count;
    const uint8_t *metadata, *metadata_end; /* the metadata sequence, searched by meta() */
    size_t metadata_count;
} Envelope;

static void free_envelope(Envelope *e) {
    free(e->values);
    for (size_t i = 0; i < e->part_count; i++) free_envelope(&e->parts[i]);
    free(e->parts);
}

static void read_envelope(Reader *r, Envelope *e) {
    memset(e, 0, sizeof *e);
    e->kind = (int)le_read_u32(r);
    size_t n;
    switch (e->kind) {
    case KIND_TEXT:
    case KIND_AUDIO:
        e->bytes = le_read_bytes(r, &e->len);
        break;
    case KIND_EMBEDDING:
        n = le_read_u32(r);
        const uint8_t *values = take(r, n * 4);
        if (!values) break;
        e->values = malloc(n * sizeof(float) + 1);
        memcpy(e->values, values, n * 4); /* assumes a little-endian host */
        e->value_count = n;
        break;
    case KIND_IMAGE:
        e->bytes = le_read_bytes(r, &e->len);
        e->format = le_read_bytes(r, &e->format_len);
        break;
    case KIND_MULTIPART:
        n = le_read_u32(r);
        if (r->failed || n > (size_t)(r->end - r->p)) {
            r->failed = 1;
            break;
        }
        e->parts = calloc(n + 1, sizeof(Envelope));
        for (e->part_count = 0; e->part_count < n && !r->failed; e->part_count++)
            read_envelope(r, &e->parts[e->part_count]);
        break;
    default:
        r->failed = 1;
    }
    e->metadata_count = le_read_u32(r);
    e->metadata = r->p;
    for (size_t i = 0; i < e->metadata_count * 2 && !r->failed; i++) le_read_bytes(r, &n);
    e->metadata_end = r->p;
}

/* The value of metadata `key` as a new string, or NULL. */
static char *meta(const Envelope *e, const char *key) {
    Reader r = {e->metadata, e->metadata_end, 0};
    for (size_t i = 0; i < e->metadata_count; i++) {
        size_t key_len, value_len;
        const uint8_t *k = le_read_bytes(&r, &key_len);
        const uint8_t *v = le_read_bytes(&r, &value_len);
        if (key_len == strlen(key) && memcmp(k, key, key_len) == 0) return strndup((const char *)v, value_len);
    }
    return NULL;
}

static double meta_number(const Envelope *e, const char *key, double fallback) {
    char *value = meta(e, key);
    double number = value ? strtod(value, NULL) : fallback;
    free(value);
    return number;
}

/* ---- run ---- */

typedef struct {
    RustBuffer result;
    RustBuffer error;
    int failed;
} Future;

static int is_space(uint8_t c) { return c == ' ' || c == '\t' || c == '\r' || c == '\n'; }

static void describe_image(Bytes *text, const Envelope *image) {
    char line[64];
    snprintf(line, sizeof line, ", %zu bytes", image->len);
    put(text, "image: ", 7);
    put(text, image->format, image->format_len);
    put(text, line, strlen(line));
}

/* Writes the output envelope for `in` into `out` and returns the output type, or -1 with `error`
 * set. */
static int infer(const Model *m, const Envelope *in, uint32_t max_tokens, int has_max_tokens, Bytes *out,
                 char *error, size_t error_size) {
    Bytes text = {0};
    char line[128];
    if (in->kind == KIND_TEXT) {
        char *voice_id = meta(in, "voice_id");
        if (!voice_id) {
            /* The text up to the end of its first max_tokens words. */
            size_t end = has_max_tokens ? 0 : in->len, i = 0;
            for (uint32_t words = 0; has_max_tokens && words < max_tokens; words++) {
                while (i < in->len && is_space(in->bytes[i])) i++;
                if (i == in->len) break;
                while (i < in->len && !is_space(in->bytes[i])) i++;
                end = i;
            }
            put(&text, in->bytes, end);
        } else {
            double speed = meta_number(in, "speed", 1.0);
            if (!find_voice(m, voice_id) || !(speed > 0)) {
                snprintf(error, error_size, "%s: %.200s", find_voice(m, voice_id) ? "invalid speed" : "unknown voice", voice_id);
                free(voice_id);
                return -1;
            }
            free(voice_id);
            size_t chars = 0;
            for (size_t i = 0; i < in->len; i++) chars += (in->bytes[i] & 0xC0) != 0x80;
            size_t samples = (size_t)(chars * SECONDS_PER_CHAR * PCM_SAMPLE_RATE / speed);
            le_u32(out, KIND_AUDIO);
            le_u32(out, (uint32_t)(samples * 2));
            for (size_t i = 0; i < samples; i++) {
                int16_t s = (int16_t)(8000 * sin(2 * M_PI * 220.0 * i / PCM_SAMPLE_RATE));
                put(out, &s, 2); /* assumes a little-endian host */
            }
            le_u32(out, 2);
            snprintf(line, sizeof line, "%d", PCM_SAMPLE_RATE);
            le_str(out, "sample_rate");
            le_str(out, line);
            le_str(out, "channels");
            le_str(out, "1");
            return OUTPUT_AUDIO;
        }
    } else if (in->kind == KIND_AUDIO) {
        double rate = meta_number(in, "sample_rate", PCM_SAMPLE_RATE), channels = meta_number(in, "channels", 1);
        snprintf(line, sizeof line, "audio: %.3f s", in->len / (2.0 * rate * channels));
        put(&text, line, strlen(line));
    } else if (in->kind == KIND_EMBEDDING) {
        double norm = 0;
        for (size_t i = 0; i < in->value_count; i++) norm += (double)in->values[i] * in->values[i];
        norm = sqrt(norm);
        le_u32(out, KIND_EMBEDDING);
        le_u32(out, (uint32_t)in->value_count);
        for (size_t i = 0; i < in->value_count; i++) {
            float v = norm > 0 ? (float)(in->values[i] / norm) : in->values[i];
            put(out, &v, 4);
        }
        le_u32(out, 0);
        return OUTPUT_EMBEDDING;
    } else if (in->kind == KIND_IMAGE) {
        describe_image(&text, in);
    } else {
        for (size_t i = 0; i < in->part_count; i++) {
            const Envelope *part = &in->parts[i];
            if (i > 0) put(&text, "\n", 1);
            if (part->kind == KIND_TEXT) put(&text, part->bytes, part->len);
            if (part->kind == KIND_IMAGE) describe_image(&text, part);
        }
    }
    le_u32(out, KIND_TEXT);
    le_bytes(out, text.data ? (void *)text.data : "", text.len);
    le_u32(out, 0);
    free(text.data);
    return OUTPUT_TEXT;
}

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1e3 + ts.tv_nsec / 1e6;
}

/* `envelope_buf` holds the envelope's wire bytes behind an i32 length; `config_buf` an optional of
 * the same. Runs at once; the future only hands over the answer. */
void *uniffi_quamedor_uniffi_fn_method_xybridmodel_run(void *ptr, RustBuffer envelope_buf, RustBuffer config_buf) {
    double start = now_ms();
    const Model *m = ptr;
    Future *f = calloc(1, sizeof(Future));
    char error[512] = "cannot parse envelope";

    uint32_t max_tokens = 0;
    int has_max_tokens = 0;
    Reader c = {config_buf.data, config_buf.data + config_buf.len, 0};
    if (config_buf.len > 0 && *take(&c, 1)) {
        be_read_u32(&c);
        const uint8_t *flag = take(&c, 1);
        has_max_tokens = flag && *flag;
        if (has_max_tokens) max_tokens = le_read_u32(&c);
    }

    Reader r = {envelope_buf.data, envelope_buf.data + envelope_buf.len, 0};
    size_t len = be_read_u32(&r);
    Envelope in;
    Reader wire = {r.p, r.p + (r.failed || len > (size_t)(r.end - r.p) ? 0 : len), 0};
    read_envelope(&wire, &in);

    /* Numbers in metadata and output text use the C locale's decimal point, whatever the host's. */
    static locale_t c_numeric;
    if (!c_numeric) c_numeric = newlocale(LC_NUMERIC_MASK, "C", (locale_t)0);
    locale_t host = uselocale(c_numeric);
    Bytes out = {0};
    int type = wire.failed || c.failed ? -1 : infer(m, &in, max_tokens, has_max_tokens, &out, error, sizeof error);
    uselocale(host);
    free_envelope(&in);
    free(envelope_buf.data);
    free(config_buf.data);
    if (type < 0) {
        free(out.data);
        f->failed = 1;
        f->error = error_buffer(INFERENCE_ERROR, error);
        return f;
    }

    uint32_t latency = (uint32_t)(now_ms() - start);
    le_u32(&out, (uint32_t)type);
    le_str(&out, m->id);
    le_u32(&out, latency);
    le_u32(&out, 0); /* LOCAL */
    le_u32(&out, 1);
    le_str(&out, "inference");
    le_u32(&out, latency);

    Bytes result = {0};
    be_u32(&result, (uint32_t)out.len);
    put(&result, out.data, out.len);
    free(out.data);
    f->result = to_rust_buffer(&result);
    return f;
}

/* ---- futures ---- */

static ContinuationCallback continuation_callback;

void ffi_quamedor_uniffi_rust_future_continuation_callback_set(ContinuationCallback callback) {
    continuation_callback = callback;
}

void ffi_quamedor_uniffi_rust_future_poll_rust_buffer(void *future, size_t data) {
    (void)future;
    continuation_callback(data, 0); /* READY */
}

RustBuffer ffi_quamedor_uniffi_rust_future_complete_rust_buffer(void *future, RustCallStatus *status) {
    Future *f = future;
    RustBuffer result = f->result, none = {0, 0, NULL};
    if (f->failed) {
        status->code = 1;
        status->error_buf = f->error;
        result = none;
    }
    f->result = f->error = none;
    return result;
}

void ffi_quamedor_uniffi_rust_future_free_rust_buffer(void *future) {
    Future *f = future;
    free(f->result.data);
    free(f->error.data);
    free(f);
}
