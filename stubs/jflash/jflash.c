/*
 * Stand-in for jflash, the native half of LanroDex. On Windows that library hosts the Flash
 * ActiveX control through ATL inside the window of a FlashPanel's canvas; Windows, ATL and the
 * control can't be had here, so this file stands in for all three. It is one Flash control of
 * version 10: it reads SWF movies (FWS, and CWS through zlib), plays their frames on a timer, runs
 * their fscommand actions and calls the panel back from a message loop, one thread an instance.
 * Nothing is rendered. The canvas window is the X11 drawable that JAWT gives.
 * Setting: the environment variable JFLASH_WINDOWS_DIR names the folder taken for the Windows
 * directory.
 */
#include <jni.h>
#include <jawt.h>
#include <jawt_md.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <zlib.h>

#define FLASH_VERSION 10
#define PROGID "ShockwaveFlash.ShockwaveFlash"

/* callback message types of FlashPanel.notifyCallback */
#define SET_READY_STATE 1
#define FS_COMMAND 3

typedef struct Mark {           /* a frame's label, or one fscommand of its actions */
    int frame;
    const char *label, *command, *argument;     /* in the movie's data */
} Mark;

typedef struct Movie {
    unsigned char *data;
    double rate;
    int frames, marks;
    Mark *mark;
} Movie;

typedef struct Var {            /* a name and its value, in a list */
    char *name, *value;
    struct Var *next;
} Var;

typedef struct Instance {
    int id, hwnd, width, height;
    jobject panel;
    Movie movie;
    int current, playing, loop, quality, menu, running, waited, stop;
    jlong background, zoom[4];
    double due;                 /* when the next frame is entered while playing */
    Var *vars, *events, **tail; /* events to call back: command and argument */
    struct Instance *next;
} Instance;

/* guards everything below; no call into Java is made while it is held */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;
static jmethodID notifyCallback;
static Instance *instances;
static char *required;          /* the ProgID last given to setReqFlashVerJNI */
static Var *registered;         /* the control files registered, by path */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static unsigned le16(const unsigned char *p) {
    return p[0] | p[1] << 8;
}

static unsigned long le32(const unsigned char *p) {
    return le16(p) | (unsigned long)le16(p + 2) << 16;
}

/* A malloc'd copy of s, or NULL. */
static char *chars(JNIEnv *env, jstring s) {
    const char *c;
    char *copy;
    if (!s) return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* Where name stands in list, or the list's end. */
static Var **var(Var **list, const char *name) {
    while (*list && strcmp((*list)->name, name)) list = &(*list)->next;
    return list;
}

static Var *var_free(Var *v) {
    Var *next = v->next;
    free(v->name);
    free(v->value);
    free(v);
    return next;
}

static void add_mark(Movie *m, int frame, const char *label, const char *command, const char *argument) {
    Mark *k;
    m->mark = realloc(m->mark, (m->marks + 1) * sizeof *m->mark);
    k = &m->mark[m->marks++];
    k->frame = frame;
    k->label = label;
    k->command = command;
    k->argument = argument;
}

/* Reads frame rate and count from the header, and frame labels and fscommands from the tags. */
static void movie_parse(Movie *m, unsigned long n) {
    const unsigned char *p = m->data, *end = p + n, *q;
    unsigned code, frame = 0;
    unsigned long len;
    if (n < 1 || (p += (5 + 4 * (p[0] >> 3) + 7) / 8) + 4 > end) return;    /* skip the RECT */
    m->rate = p[1] + p[0] / 256.0;
    m->frames = le16(p + 2);
    for (p += 4; p + 2 <= end && frame < (unsigned)m->frames; p += len) {
        code = le16(p) >> 6;
        len = le16(p) & 63;
        p += 2;
        if (len == 63) {
            if (p + 4 > end) break;
            len = le32(p);
            p += 4;
        }
        if (code == 0 || len > (unsigned long)(end - p)) break;
        if (code == 1) frame++;                                 /* ShowFrame */
        else if (code == 43) add_mark(m, frame, (const char *)p, NULL, NULL);    /* FrameLabel */
        else if (code == 12) {                                  /* DoAction */
            for (q = p; q < p + len && *q; q += *q >= 0x80 ? 3 + le16(q + 1) : 1) {
                const char *url = (const char *)q + 3;
                if (*q == 0x83 && !strncmp(url, "FSCommand:", 10))  /* GetURL */
                    add_mark(m, frame, NULL, url + 10, url + strlen(url) + 1);
            }
        }
    }
}

/* Loads the SWF named by a path or a file: URL; a movie that can't be read has no frames. */
static void movie_load(Movie *m, const char *url) {
    FILE *f;
    unsigned char head[8], *raw;
    unsigned long size, n;
    long len;
    memset(m, 0, sizeof *m);
    if (!strncmp(url, "file:", 5)) url += strncmp(url + 5, "///", 3) ? 5 : 7;
    if (!(f = fopen(url, "rb"))) return;
    if (fread(head, 1, 8, f) == 8 && (head[0] == 'F' || head[0] == 'C') && head[1] == 'W' && head[2] == 'S'
            && (size = le32(head + 4)) > 8) {
        fseek(f, 0, SEEK_END);
        len = ftell(f) - 8;
        fseek(f, 8, SEEK_SET);
        raw = malloc(len + 1);
        n = fread(raw, 1, len, f);
        if (head[0] == 'F') {
            raw[n] = 0;         /* the strings read from the tags end inside the data */
            m->data = raw;
            movie_parse(m, n);
        }
        else {
            n = size - 8;
            m->data = calloc(n + 1, 1);
            if (uncompress(m->data, &n, raw, len) == Z_OK) movie_parse(m, n);
            free(raw);
        }
    }
    fclose(f);
}

/* Queues the fscommands of a frame for the message loop to call back. */
static void run(Instance *in, long frame) {
    int i;
    Var *e;
    for (i = 0; i < in->movie.marks; i++) {
        if (in->movie.mark[i].frame == frame && in->movie.mark[i].command) {
            e = calloc(1, sizeof *e);
            e->name = strdup(in->movie.mark[i].command);
            e->value = strdup(in->movie.mark[i].argument);
            *in->tail = e;
            in->tail = &e->next;
        }
    }
}

/* Enters a frame of the movie and runs its actions; false when the movie has no such frame. */
static int go(Instance *in, long frame) {
    if (frame < 0 || frame >= in->movie.frames) return 0;
    in->current = frame;
    run(in, frame);
    return 1;
}

static void play(Instance *in) {
    in->playing = 1;
    in->due = now() + 1 / in->movie.rate;
}

static void load(Instance *in, const char *url) {
    free(in->movie.data);
    free(in->movie.mark);
    movie_load(&in->movie, url);
    in->current = 0;
    run(in, 0);
    play(in);
}

static Instance *find(int id) {
    Instance *in = instances;
    while (in && in->id != id) in = in->next;
    return in;
}

static void instance_free(JNIEnv *env, Instance *in) {
    free(in->movie.data);
    free(in->movie.mark);
    while (in->vars) in->vars = var_free(in->vars);
    while (in->events) in->events = var_free(in->events);
    (*env)->DeleteGlobalRef(env, in->panel);
    free(in);
}

static void callback(JNIEnv *env, jobject panel, int id, int msg, const char *command, const char *argument) {
    jstring c = command ? (*env)->NewStringUTF(env, command) : NULL;
    jstring a = argument ? (*env)->NewStringUTF(env, argument) : NULL;
    (*env)->CallVoidMethod(env, panel, notifyCallback, msg, 0, 0, id, c, a);
    (*env)->ExceptionClear(env);
    if (c) (*env)->DeleteLocalRef(env, c);
    if (a) (*env)->DeleteLocalRef(env, a);
}

/* The instance's message loop: plays the movie and calls the panel back. */
static void *message_loop(void *arg) {
    Instance *in = arg;
    JNIEnv *env;
    jobject panel;
    Var *events;
    int ready;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    for (;;) {
        pthread_mutex_lock(&lock);
        if (in->stop) break;
        if (in->playing && now() >= in->due) {
            in->due += 1 / in->movie.rate;
            if (!go(in, in->current + 1)) {
                if (in->loop) go(in, 0);
                else in->playing = 0;
            }
        }
        ready = !in->waited;
        events = in->events;
        in->events = NULL;
        in->tail = &in->events;
        panel = (*env)->NewLocalRef(env, in->panel);
        pthread_mutex_unlock(&lock);

        if (ready) callback(env, panel, in->id, SET_READY_STATE, NULL, NULL);
        for (; events; events = var_free(events)) callback(env, panel, in->id, FS_COMMAND, events->name, events->value);
        (*env)->DeleteLocalRef(env, panel);
        usleep(10000);
    }
    instance_free(env, in);
    pthread_mutex_unlock(&lock);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* The version of the control that a ProgID asks for, or 0 when it isn't served. */
static jlong version(const char *progid) {
    char *end;
    if (!strcmp(progid, PROGID)) return FLASH_VERSION;
    if (strncmp(progid, PROGID ".", sizeof PROGID) || !progid[sizeof PROGID]) return 0;
    return strtol(progid + sizeof PROGID, &end, 10) > FLASH_VERSION || *end ? 0 : FLASH_VERSION;
}

JNIEXPORT jint JNICALL Java_lanrodex_FlashPanel_defineClass(JNIEnv *env, jobject panel, jstring name, jint minor, jint id) {
    Instance *in;
    if (!notifyCallback)
        notifyCallback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, panel), "notifyCallback",
                "(IIIILjava/lang/String;Ljava/lang/String;)V");
    pthread_mutex_lock(&lock);
    if (required && !version(required)) {
        pthread_mutex_unlock(&lock);
        return -2;      /* InvalidFlashObj */
    }
    in = calloc(1, sizeof *in);
    in->id = id;
    in->panel = (*env)->NewGlobalRef(env, panel);
    in->loop = 1;
    in->quality = 1;
    in->tail = &in->events;
    in->next = instances;
    instances = in;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_lanrodex_FlashPanel_getHWND(JNIEnv *env, jclass c, jobject canvas, jstring path) {
    JAWT awt;
    JAWT_DrawingSurface *ds;
    JAWT_DrawingSurfaceInfo *info;
    jint hwnd = 0;
    awt.version = JAWT_VERSION_9;
    if (!JAWT_GetAWT(env, &awt) || !(ds = awt.GetDrawingSurface(env, canvas))) return 0;
    if (!(ds->Lock(ds) & JAWT_LOCK_ERROR)) {
        if ((info = ds->GetDrawingSurfaceInfo(ds))) {
            hwnd = (jint)((JAWT_X11DrawingSurfaceInfo *)info->platformInfo)->drawable;
            ds->FreeDrawingSurfaceInfo(info);
        }
        ds->Unlock(ds);
    }
    awt.FreeDrawingSurface(ds);
    return hwnd;
}

JNIEXPORT jint JNICALL Java_lanrodex_FlashPanel_initialize(JNIEnv *env, jclass c, jint hwnd, jstring url, jint id, jboolean localAccess) {
    char *path = chars(env, url);
    Instance *in;
    pthread_t thread;
    jint control = -1;
    pthread_mutex_lock(&lock);
    if ((in = find(id)) && !in->running) {
        in->hwnd = hwnd;
        load(in, path);
        in->running = 1;
        pthread_create(&thread, NULL, message_loop, in);
        pthread_detach(thread);
        control = id;
    }
    pthread_mutex_unlock(&lock);
    free(path);
    return control;
}

JNIEXPORT jboolean JNICALL Java_lanrodex_FlashPanel_isMessWaitJNI(JNIEnv *env, jclass c, jint id) {
    Instance *in;
    jboolean running = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if ((in = find(id))) {
        in->waited = 1;
        running = in->running;
    }
    pthread_mutex_unlock(&lock);
    return running;
}

JNIEXPORT void JNICALL Java_lanrodex_FlashPanel_resizeControl(JNIEnv *env, jclass c, jint hwnd, jint width, jint height) {
    Instance *in;
    pthread_mutex_lock(&lock);
    for (in = instances; in; in = in->next) {
        if (in->hwnd == hwnd) {
            in->width = width;
            in->height = height;
        }
    }
    pthread_mutex_unlock(&lock);
}

/* Ends the instance's loop, which then frees it; frees it here when it has none. */
JNIEXPORT void JNICALL Java_lanrodex_FlashPanel_destroyPanel(JNIEnv *env, jclass c, jint id) {
    Instance **at = &instances, *in;
    pthread_mutex_lock(&lock);
    while (*at && (*at)->id != id) at = &(*at)->next;
    if ((in = *at)) {
        *at = in->next;
        if (in->running) in->stop = 1;
        else instance_free(env, in);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_lanrodex_FlashPanel_destroyGlobalJNI(JNIEnv *env, jclass c, jint id) {
    Java_lanrodex_FlashPanel_destroyPanel(env, c, id);
}

JNIEXPORT void JNICALL Java_lanrodex_FlashPanel_setMovieJNI(JNIEnv *env, jclass c, jint id, jstring url) {
    char *path = chars(env, url);
    Instance *in;
    pthread_mutex_lock(&lock);
    if ((in = find(id))) load(in, path);
    pthread_mutex_unlock(&lock);
    free(path);
}

JNIEXPORT jboolean JNICALL Java_lanrodex_FlashPanel_setPlayStopBackForwardRewindJNI(JNIEnv *env, jclass c, jint id, jint method) {
    Instance *in;
    jboolean done = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if ((in = find(id))) {
        switch (method) {
        case 0: play(in); done = JNI_TRUE; break;
        case 1: in->playing = 0; done = JNI_TRUE; break;
        case 2: in->playing = 0; done = go(in, in->current - 1); break;
        case 3: in->playing = 0; done = go(in, in->current + 1); break;
        case 4: done = go(in, 0); break;
        }
    }
    pthread_mutex_unlock(&lock);
    return done;
}

JNIEXPORT jboolean JNICALL Java_lanrodex_FlashPanel_isPlayingJNI(JNIEnv *env, jclass c, jint id) {
    Instance *in;
    jboolean playing;
    pthread_mutex_lock(&lock);
    playing = (in = find(id)) && in->playing;
    pthread_mutex_unlock(&lock);
    return playing;
}

JNIEXPORT jlong JNICALL Java_lanrodex_FlashPanel_getTotalFramesJNI(JNIEnv *env, jclass c, jint id) {
    Instance *in;
    jlong frames;
    pthread_mutex_lock(&lock);
    frames = (in = find(id)) ? in->movie.frames : -1;
    pthread_mutex_unlock(&lock);
    return frames;
}

JNIEXPORT jlong JNICALL Java_lanrodex_FlashPanel_getCurrentFrameJNI(JNIEnv *env, jclass c, jint id) {
    Instance *in;
    jlong frame;
    pthread_mutex_lock(&lock);
    frame = (in = find(id)) ? in->current : -1;
    pthread_mutex_unlock(&lock);
    return frame;
}

JNIEXPORT jboolean JNICALL Java_lanrodex_FlashPanel_setCurrentFrameJNI(JNIEnv *env, jclass c, jint id, jlong frame) {
    Instance *in;
    jboolean done;
    pthread_mutex_lock(&lock);
    done = (in = find(id)) && go(in, frame);
    pthread_mutex_unlock(&lock);
    return done;
}

JNIEXPORT void JNICALL Java_lanrodex_FlashPanel_callFrameJNI(JNIEnv *env, jclass c, jstring target, jint frame, jint id) {
    char *root = chars(env, target);
    Instance *in;
    pthread_mutex_lock(&lock);
    if ((in = find(id)) && !strcmp(root, "/")) run(in, frame);
    pthread_mutex_unlock(&lock);
    free(root);
}

JNIEXPORT void JNICALL Java_lanrodex_FlashPanel_callFrameLabelJNI(JNIEnv *env, jclass c, jstring target, jstring label, jint id) {
    char *root = chars(env, target), *name = chars(env, label);
    Instance *in;
    int i;
    pthread_mutex_lock(&lock);
    if ((in = find(id)) && !strcmp(root, "/")) {
        for (i = 0; i < in->movie.marks; i++) {
            if (in->movie.mark[i].label && !strcmp(in->movie.mark[i].label, name)) run(in, in->movie.mark[i].frame);
        }
    }
    pthread_mutex_unlock(&lock);
    free(root);
    free(name);
}

JNIEXPORT void JNICALL Java_lanrodex_FlashPanel_setVariableJNI(JNIEnv *env, jclass c, jstring name, jstring value, jint id) {
    char *n = chars(env, name), *v = chars(env, value);
    Instance *in;
    Var **at;
    pthread_mutex_lock(&lock);
    if ((in = find(id))) {
        if (!*(at = var(&in->vars, n))) {
            *at = calloc(1, sizeof **at);
            (*at)->name = n;
            n = NULL;
        }
        free((*at)->value);
        (*at)->value = v;
        v = NULL;
    }
    pthread_mutex_unlock(&lock);
    free(n);
    free(v);
}

JNIEXPORT jstring JNICALL Java_lanrodex_FlashPanel_getVariableJNI(JNIEnv *env, jclass c, jstring name, jint id) {
    char *n = chars(env, name);
    Instance *in;
    Var *v;
    jstring value = NULL;
    pthread_mutex_lock(&lock);
    if ((in = find(id)) && (v = *var(&in->vars, n)) && v->value) value = (*env)->NewStringUTF(env, v->value);
    pthread_mutex_unlock(&lock);
    free(n);
    return value;
}

JNIEXPORT void JNICALL Java_lanrodex_FlashPanel_setQualityJNI(JNIEnv *env, jclass c, jint id, jint quality) {
    Instance *in;
    pthread_mutex_lock(&lock);
    if ((in = find(id))) in->quality = quality;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_lanrodex_FlashPanel_getQualityJNI(JNIEnv *env, jclass c, jint id) {
    Instance *in;
    jint quality;
    pthread_mutex_lock(&lock);
    quality = (in = find(id)) ? in->quality : -1;
    pthread_mutex_unlock(&lock);
    return quality;
}

JNIEXPORT jboolean JNICALL Java_lanrodex_FlashPanel_setBackgroundJNI(JNIEnv *env, jclass c, jint id, jlong color) {
    Instance *in;
    pthread_mutex_lock(&lock);
    if ((in = find(id))) in->background = color;
    pthread_mutex_unlock(&lock);
    return in != NULL;
}

JNIEXPORT jboolean JNICALL Java_lanrodex_FlashPanel_setLoopJNI(JNIEnv *env, jclass c, jint id, jboolean enabled) {
    Instance *in;
    pthread_mutex_lock(&lock);
    if ((in = find(id))) in->loop = enabled;
    pthread_mutex_unlock(&lock);
    return in != NULL;
}

JNIEXPORT jboolean JNICALL Java_lanrodex_FlashPanel_setMenuDisplayJNI(JNIEnv *env, jclass c, jint id, jboolean value) {
    Instance *in;
    pthread_mutex_lock(&lock);
    if ((in = find(id))) in->menu = value;
    pthread_mutex_unlock(&lock);
    return in != NULL;
}

JNIEXPORT void JNICALL Java_lanrodex_FlashPanel_setZoomJNI(JNIEnv *env, jclass c, jint id, jlong left, jlong top, jlong right, jlong bottom) {
    Instance *in;
    pthread_mutex_lock(&lock);
    if ((in = find(id))) {
        in->zoom[0] = left;
        in->zoom[1] = top;
        in->zoom[2] = right;
        in->zoom[3] = bottom;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_lanrodex_FlashPanel_getSysDirJNI(JNIEnv *env, jclass c) {
    const char *dir = getenv("JFLASH_WINDOWS_DIR");
    return dir ? (*env)->NewStringUTF(env, dir) : NULL;
}

JNIEXPORT jboolean JNICALL Java_lanrodex_FlashPanel_hasATLJNI(JNIEnv *env, jclass c) {
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_lanrodex_FlashPanel_getFlashVersionJNI(JNIEnv *env, jclass c, jstring progid) {
    char *p = chars(env, progid);
    jlong v = version(p);
    free(p);
    return v;
}

JNIEXPORT void JNICALL Java_lanrodex_FlashPanel_setReqFlashVerJNI(JNIEnv *env, jclass c, jstring progid) {
    char *p = chars(env, progid);
    pthread_mutex_lock(&lock);
    free(required);
    required = p;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_lanrodex_FlashPanel_registerJNI(JNIEnv *env, jclass c, jstring path) {
    char *p = chars(env, path);
    jboolean exists = !access(p, F_OK);
    Var **at;
    pthread_mutex_lock(&lock);
    if (exists && !*(at = var(&registered, p))) {
        *at = calloc(1, sizeof **at);
        (*at)->name = p;
        p = NULL;
    }
    pthread_mutex_unlock(&lock);
    free(p);
    return exists;
}

JNIEXPORT jboolean JNICALL Java_lanrodex_FlashPanel_unregisterJNI(JNIEnv *env, jclass c, jstring path) {
    char *p = chars(env, path);
    Var **at;
    jboolean recorded;
    pthread_mutex_lock(&lock);
    if ((recorded = *(at = var(&registered, p)) != NULL)) *at = var_free(*at);
    pthread_mutex_unlock(&lock);
    free(p);
    return recorded;
}

/* There is no licence server: no key is valid. */
JNIEXPORT jboolean JNICALL Java_lanrodex_FlashPanel_isValidKeyJNI(JNIEnv *env, jclass c, jstring key) {
    return JNI_FALSE;
}
