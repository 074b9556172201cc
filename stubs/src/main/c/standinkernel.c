/* Stand-in for the kernel's JNI library: each native method of the runtime forwards its call to a static method of the stand-in kernel (standin.kernel). */
#include <jni.h>
#include <string.h>

/* One slot per native method, in the order of the table below. */
enum {
  OCMINIT, CMSEND, T100, COMCLOSE, COMABORT, CMRCV, SCMRCV, ACCEPT, GETCTX, CLEARCTX, SPAUSINF, VERSION, UUID, ERRPR,
  VINIT, VINITCOMM, VCLOSE, VABORT, VREAD, VWRITE,
  RINIT, RFUNC, RSTRUCT, RTABLE,
  RDEST,
  COUNT
};

static jclass cls[COUNT];
static jmethodID mid[COUNT];

#define INT(n, ...) return (*env)->CallStaticIntMethod(env, cls[n], mid[n], ##__VA_ARGS__)
#define OBJ(n, ...) return (*env)->CallStaticObjectMethod(env, cls[n], mid[n], ##__VA_ARGS__)
#define VOID(n, ...) (*env)->CallStaticVoidMethod(env, cls[n], mid[n], ##__VA_ARGS__)
#define E JNIEnv *env
typedef jbyteArray B;
typedef jintArray I;
typedef jstring S;

/* ThCpicDriver (static natives) */
static jint JNICALL ocminit(E, jclass c, B id, jint saprc, S dest, S lu, S tp, S gwhost, S gwserv, S type,
    jboolean trace, jboolean snc, S sncName, jint sncQop) {
  INT(OCMINIT, id, saprc, dest, lu, tp, gwhost, gwserv, type, trace, snc, sncName, sncQop);
}
static jint JNICALL cmsend(E, jclass c, B id, jint flush, B buf, jint len) { INT(CMSEND, id, flush, buf, len); }
static jobject JNICALL t100(E, jclass c, jint no) { OBJ(T100, no); }
static void JNICALL comclose(E, jclass c, B id) { VOID(COMCLOSE, id); }
static void JNICALL comabort(E, jclass c, B id) { VOID(COMABORT, id); }
static jint JNICALL cmrcv(E, jclass c, B id, jint size, jint timeout, jint ftype, jboolean async, jboolean server,
    jboolean jumptoabap, I ztt, B buf) {
  INT(CMRCV, id, size, timeout, ftype, async, server, jumptoabap, ztt, buf);
}
static jint JNICALL scmrcv(E, jclass c, B id, I ztt) { INT(SCMRCV, id, ztt); }
static jint JNICALL cpicaccept(E, jclass c, B id, I ztt, jobjectArray names, jobjectArray values, B buf) {
  INT(ACCEPT, id, ztt, names, values, buf);
}
static jint JNICALL getctx(E, jclass c, B info) { INT(GETCTX, info); }
static jint JNICALL clearctx(E, jclass c) { INT(CLEARCTX); }
static jint JNICALL spausinf(E, jclass c, B id) { INT(SPAUSINF, id); }
static jint JNICALL version(E, jclass c, I part) { INT(VERSION, part); }
static jint JNICALL uuid(E, jclass c, B uuid) { INT(UUID, uuid); }
static jobject JNICALL errpr(E, jclass c) { OBJ(ERRPR); }

/* VmcRfcDriver (static natives) */
static jint JNICALL vinit(E, jclass c, B adm) { INT(VINIT, adm); }
static jint JNICALL vinitcomm(E, jclass c, B adm, jboolean accepted) { INT(VINITCOMM, adm, accepted); }
static jint JNICALL vclose(E, jclass c, B adm) { INT(VCLOSE, adm); }
static jint JNICALL vabort(E, jclass c, B adm) { INT(VABORT, adm); }
static jint JNICALL vread(E, jclass c, B buf, jint size, I got, I trace, B adm) { INT(VREAD, buf, size, got, trace, adm); }
static jint JNICALL vwrite(E, jclass c, B buf, jint size, B adm, jboolean last, I recv) {
  INT(VWRITE, buf, size, adm, last, recv);
}

/* JTSRepository (nativeInitializer static, the others instance natives: the receiver is not passed on) */
static jint JNICALL rinit(E, jclass c) { INT(RINIT); }
static jint JNICALL rfunc(E, jobject self, S name, jobject container) { INT(RFUNC, name, container); }
static jint JNICALL rstruct(E, jobject self, S name, jobject container) { INT(RSTRUCT, name, container); }
static jint JNICALL rtable(E, jobject self, S name, jobject container) { INT(RTABLE, name, container); }

/* VMCContext (static native) */
static jint JNICALL rdest(E, jclass c, S name, jobjectArray result) { INT(RDEST, name, result); }

#define STR "Ljava/lang/String;"
#define META "(" STR "Lcom/sap/conn/jco/rt/JTSTransferMetaData;)I"
#define OBJMETA "(" STR "Ljava/lang/Object;)I"

/* name, signature in the runtime's class, signature of the stand-in method (0: the same), function */
static const struct { const char *name, *sig, *target; void *fn; } entries[COUNT] = {
  { "nativeThSAPOCMINIT", "([BI" STR STR STR STR STR STR "ZZ" STR "I)I", 0, ocminit },
  { "nativeThCMSEND", "([BI[BI)I", 0, cmsend },
  { "nativeThGetT100Gw", "(I)" STR, 0, t100 },
  { "nativeComclose", "([B)V", 0, comclose },
  { "nativeComabort", "([B)V", 0, comabort },
  { "nativeThSAPCMRCV", "([BIIIZZZ[I[B)I", 0, cmrcv },
  { "nativeThSCMRCV", "([B[I)I", 0, scmrcv },
  { "nativeInternalAccept", "([B[I[" STR "[" STR "[B)I", 0, cpicaccept },
  { "nativeThGetContextInfo", "([B)I", 0, getctx },
  { "nativeThClearContextInfo", "()I", 0, clearctx },
  { "nativeSetSpausinf", "([B)I", 0, spausinf },
  { "nativeThCpicGetVersion", "([I)I", 0, version },
  { "nativeCreateUUID", "([B)I", 0, uuid },
  { "nativeErrPr", "()" STR, 0, errpr },
  { "nativeVmcRfcInit", "([B)I", 0, vinit },
  { "nativeVmcRfcInitComm", "([BZ)I", 0, vinitcomm },
  { "nativeVmcRfcClose", "([B)I", 0, vclose },
  { "nativeVmcRfcAbort", "([B)I", 0, vabort },
  { "nativeVmcRfcread", "([BI[I[I[B)I", 0, vread },
  { "nativeVmcRfcwrite", "([BI[BZ[I)I", 0, vwrite },
  { "nativeInitializer", "()I", 0, rinit },
  { "getFunctionInterface", META, OBJMETA, rfunc },
  { "getStructureDefinition", META, OBJMETA, rstruct },
  { "getTableDefinition", META, OBJMETA, rtable },
  { "nativeReadRfcDestination", "(" STR "[" STR ")I", 0, rdest },
};

/* runtime class, stand-in kernel class, its slots */
static const struct { const char *product, *standin; int first, count; } bindings[] = {
  { "com.sap.conn.rfc.driver.ThCpicDriver", "standin/kernel/Cpic", OCMINIT, VINIT - OCMINIT },
  { "com.sap.conn.rfc.driver.VmcRfcDriver", "standin/kernel/Vmc", VINIT, RINIT - VINIT },
  { "com.sap.conn.jco.rt.JTSRepository", "standin/kernel/Tables", RINIT, RDEST - RINIT },
  { "com.sap.conn.jco.rt.VMCContext", "standin/kernel/Tables", RDEST, COUNT - RDEST },
};

/* Natives.bind(Class, String): FindClass runs with the class loader of Natives, which sees the stand-in kernel. */
JNIEXPORT void JNICALL Java_com_sap_vmc_krn_natives_Natives_bind(JNIEnv *env, jclass natives, jclass clazz, jstring jname) {
  const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
  int b = -1, i, n = (int) (sizeof bindings / sizeof bindings[0]);
  JNINativeMethod methods[COUNT];
  jclass standin;
  if (name == NULL) return;
  for (i = 0; i < n; i++) {
    if (strcmp(bindings[i].product, name) == 0) b = i;
  }
  (*env)->ReleaseStringUTFChars(env, jname, name);
  if (b < 0) {
    jclass error = (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError");
    if (error != NULL) (*env)->ThrowNew(env, error, "the stand-in kernel has no natives for this class");
    return;
  }
  standin = (*env)->FindClass(env, bindings[b].standin);
  if (standin == NULL || (standin = (*env)->NewGlobalRef(env, standin)) == NULL) return;
  for (i = 0; i < bindings[b].count; i++) {
    int k = bindings[b].first + i;
    jmethodID m = (*env)->GetStaticMethodID(env, standin, entries[k].name,
        entries[k].target ? entries[k].target : entries[k].sig);
    if (m == NULL) return; /* NoSuchMethodError is pending */
    cls[k] = standin;
    mid[k] = m;
    methods[i].name = (char *) entries[k].name;
    methods[i].signature = (char *) entries[k].sig;
    methods[i].fnPtr = entries[k].fn;
  }
  (*env)->RegisterNatives(env, clazz, methods, bindings[b].count);
}
