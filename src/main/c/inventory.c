/*
 * libInventory.so: the native half of galronix.inventory.Inventory.
 *
 * The invtran file (e.g. /usr/fms/data/invtran.2612) is plain text, one product a line, fields
 * separated by '|', in the order the Java structs declare them:
 *
 *   code|description|category|key|unitmeasure|pfs_flag|dup_flag|conv_fact|occasions|subprd_cnt
 *
 * then, for each week of the period (as many as the line holds, usually 4 or 5):
 *
 *   |invbeg|invend|unitcost|closed|day_count
 *
 * followed by its 7 days, each |receipts|transfers|usage|simulated.
 *
 * A char field is one character; an empty field is char 0. Numbers are written back in the
 * shortest form that reads back to the same float or double.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define DAYS 7

typedef struct {
	const char *name;
	const char *sig;
} FIELD;

static const FIELD PRD_FIELDS[] = {
	{"code", "Ljava/lang/String;"}, {"description", "Ljava/lang/String;"},
	{"category", "Ljava/lang/String;"}, {"key", "Ljava/lang/String;"},
	{"unitmeasure", "Ljava/lang/String;"}, {"pfs_flag", "C"}, {"dup_flag", "I"},
	{"conv_fact", "D"}, {"occasions", "Ljava/lang/String;"}, {"subprd_cnt", "S"}};
static const FIELD SUBPRD_FIELDS[] = {
	{"invbeg", "F"}, {"invend", "F"}, {"unitcost", "F"}, {"closed", "C"}, {"day_count", "S"}};
static const FIELD DAY_FIELDS[] = {
	{"receipts", "F"}, {"transfers", "F"}, {"usage", "D"}, {"simulated", "C"}};

#define COUNT(a) ((int) (sizeof(a) / sizeof((a)[0])))
#define WEEK_TOKENS (COUNT(SUBPRD_FIELDS) + DAYS * COUNT(DAY_FIELDS))
#define KEY_TOKEN 3

/* What Inventory keeps for the other calls */
static char fileName[4096];
static jint week;
static FILE *file;

/* Splits a line into its fields; empty fields are kept. */
static int split(char *line, char ***tokens)
{
	int n = 1, i = 0;
	for (char *p = line; *p; p++)
		n += (*p == '|');
	*tokens = malloc(n * sizeof(char *));
	char *p = line;
	while (p) {
		(*tokens)[i++] = strsep(&p, "|");
	}
	return n;
}

static void chomp(char *line)
{
	line[strcspn(line, "\r\n")] = '\0';
}

static void readFields(JNIEnv *env, jobject obj, const FIELD *fields, int count, char **tokens, int ntokens, int *pos)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	for (int i = 0; i < count; i++) {
		const char *token = (*pos < ntokens) ? tokens[(*pos)++] : "";
		jfieldID id = (*env)->GetFieldID(env, cls, fields[i].name, fields[i].sig);
		switch (fields[i].sig[0]) {
		case 'L': {
			jstring s = (*env)->NewStringUTF(env, token);
			(*env)->SetObjectField(env, obj, id, s);
			(*env)->DeleteLocalRef(env, s);
			break;
		}
		case 'C': (*env)->SetCharField(env, obj, id, (unsigned char) token[0]); break;
		case 'I': (*env)->SetIntField(env, obj, id, atoi(token)); break;
		case 'S': (*env)->SetShortField(env, obj, id, (jshort) atoi(token)); break;
		case 'F': (*env)->SetFloatField(env, obj, id, strtof(token, NULL)); break;
		case 'D': (*env)->SetDoubleField(env, obj, id, strtod(token, NULL)); break;
		}
	}
	(*env)->DeleteLocalRef(env, cls);
}

/* The shortest number, without exponent where it can, that reads back the same. */
static void writeNumber(FILE *out, double value, int isFloat)
{
	char buf[64];
	for (int decimals = 0; decimals <= 20; decimals++) {
		snprintf(buf, sizeof buf, "%.*f", decimals, value);
		if (isFloat ? strtof(buf, NULL) == (float) value : strtod(buf, NULL) == value) {
			fputs(buf, out);
			return;
		}
	}
	fprintf(out, isFloat ? "%.9g" : "%.17g", value);
}

static void writeFields(JNIEnv *env, FILE *out, jobject obj, const FIELD *fields, int count, int first)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	for (int i = 0; i < count; i++) {
		jfieldID id = (*env)->GetFieldID(env, cls, fields[i].name, fields[i].sig);
		if (!first || i > 0)
			fputc('|', out);
		switch (fields[i].sig[0]) {
		case 'L': {
			jstring s = (*env)->GetObjectField(env, obj, id);
			if (s) {
				const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
				fputs(chars, out);
				(*env)->ReleaseStringUTFChars(env, s, chars);
				(*env)->DeleteLocalRef(env, s);
			}
			break;
		}
		case 'C': {
			jchar c = (*env)->GetCharField(env, obj, id);
			if (c)
				fputc((char) c, out);
			break;
		}
		case 'I': fprintf(out, "%d", (*env)->GetIntField(env, obj, id)); break;
		case 'S': fprintf(out, "%d", (*env)->GetShortField(env, obj, id)); break;
		case 'F': writeNumber(out, (*env)->GetFloatField(env, obj, id), 1); break;
		case 'D': writeNumber(out, (*env)->GetDoubleField(env, obj, id), 0); break;
		}
	}
	(*env)->DeleteLocalRef(env, cls);
}

static jobject getObject(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jobject value = (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig));
	(*env)->DeleteLocalRef(env, cls);
	return value;
}

static jobject newObject(JNIEnv *env, const char *className)
{
	jclass cls = (*env)->FindClass(env, className);
	jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	(*env)->DeleteLocalRef(env, cls);
	return obj;
}

static void setObject(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	(*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig), value);
	(*env)->DeleteLocalRef(env, cls);
	(*env)->DeleteLocalRef(env, value);
}

/* Writes the whole record as one invtran line. */
static void writeRecord(JNIEnv *env, FILE *out, jobject rec)
{
	jobject prd = getObject(env, rec, "inv_prd", "Lgalronix/inventory/structs/INV_PRD_REC;");
	writeFields(env, out, prd, PRD_FIELDS, COUNT(PRD_FIELDS), 1);
	(*env)->DeleteLocalRef(env, prd);
	jobjectArray weeks = getObject(env, rec, "inv_week", "[Lgalronix/inventory/structs/INV_WEEK_REC;");
	jsize nweeks = weeks ? (*env)->GetArrayLength(env, weeks) : 0;
	for (jsize w = 0; w < nweeks; w++) {
		jobject wk = (*env)->GetObjectArrayElement(env, weeks, w);
		jobject isrd = getObject(env, wk, "isrd", "Lgalronix/inventory/structs/INV_SUBPRD_REC;");
		writeFields(env, out, isrd, SUBPRD_FIELDS, COUNT(SUBPRD_FIELDS), 0);
		jobjectArray days = getObject(env, wk, "idrd", "[Lgalronix/inventory/structs/INV_DAY_REC;");
		jsize ndays = days ? (*env)->GetArrayLength(env, days) : 0;
		for (jsize d = 0; d < ndays; d++) {
			jobject day = (*env)->GetObjectArrayElement(env, days, d);
			writeFields(env, out, day, DAY_FIELDS, COUNT(DAY_FIELDS), 0);
			(*env)->DeleteLocalRef(env, day);
		}
		(*env)->DeleteLocalRef(env, days);
		(*env)->DeleteLocalRef(env, isrd);
		(*env)->DeleteLocalRef(env, wk);
	}
	(*env)->DeleteLocalRef(env, weeks);
	fputc('\n', out);
}

JNIEXPORT void JNICALL Java_galronix_inventory_Inventory_setWeekJNI(JNIEnv *env, jobject self, jint pWeek)
{
	week = pWeek;
}

JNIEXPORT void JNICALL Java_galronix_inventory_Inventory_setFileNameJNI(JNIEnv *env, jobject self, jstring name)
{
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
	snprintf(fileName, sizeof fileName, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, name, chars);
}

JNIEXPORT jint JNICALL Java_galronix_inventory_Inventory_open(JNIEnv *env, jobject self, jint flags)
{
	if (file)
		fclose(file);
	file = NULL;
	int fd = open(fileName, flags, 0644);
	if (fd < 0)
		return -1;
	int mode = flags & O_ACCMODE;
	file = fdopen(fd, mode == O_RDONLY ? "r" : (mode == O_WRONLY ? "w" : "r+"));
	return fd;
}

JNIEXPORT void JNICALL Java_galronix_inventory_Inventory_close(JNIEnv *env, jobject self)
{
	if (file)
		fclose(file);
	file = NULL;
}

JNIEXPORT jobject JNICALL Java_galronix_inventory_Inventory_getInvDataRec(JNIEnv *env, jobject self)
{
	char *line = NULL;
	size_t cap = 0;
	do {
		if (!file || getline(&line, &cap, file) < 0) {
			free(line);
			return NULL;
		}
		chomp(line);
	} while (line[0] == '\0');

	char **tokens;
	int ntokens = split(line, &tokens);
	int pos = 0;
	jobject rec = newObject(env, "galronix/inventory/structs/INV_DATA_REC");
	jobject prd = newObject(env, "galronix/inventory/structs/INV_PRD_REC");
	readFields(env, prd, PRD_FIELDS, COUNT(PRD_FIELDS), tokens, ntokens, &pos);
	setObject(env, rec, "inv_prd", "Lgalronix/inventory/structs/INV_PRD_REC;", prd);

	int nweeks = (ntokens > pos) ? (ntokens - pos) / WEEK_TOKENS : 0;
	jclass weekClass = (*env)->FindClass(env, "galronix/inventory/structs/INV_WEEK_REC");
	jclass dayClass = (*env)->FindClass(env, "galronix/inventory/structs/INV_DAY_REC");
	jobjectArray weeks = (*env)->NewObjectArray(env, nweeks, weekClass, NULL);
	for (int w = 0; w < nweeks; w++) {
		jobject wk = newObject(env, "galronix/inventory/structs/INV_WEEK_REC");
		jobject isrd = newObject(env, "galronix/inventory/structs/INV_SUBPRD_REC");
		readFields(env, isrd, SUBPRD_FIELDS, COUNT(SUBPRD_FIELDS), tokens, ntokens, &pos);
		setObject(env, wk, "isrd", "Lgalronix/inventory/structs/INV_SUBPRD_REC;", isrd);
		jobjectArray days = (*env)->NewObjectArray(env, DAYS, dayClass, NULL);
		for (int d = 0; d < DAYS; d++) {
			jobject day = newObject(env, "galronix/inventory/structs/INV_DAY_REC");
			readFields(env, day, DAY_FIELDS, COUNT(DAY_FIELDS), tokens, ntokens, &pos);
			(*env)->SetObjectArrayElement(env, days, d, day);
			(*env)->DeleteLocalRef(env, day);
		}
		setObject(env, wk, "idrd", "[Lgalronix/inventory/structs/INV_DAY_REC;", days);
		(*env)->SetObjectArrayElement(env, weeks, w, wk);
		(*env)->DeleteLocalRef(env, wk);
	}
	setObject(env, rec, "inv_week", "[Lgalronix/inventory/structs/INV_WEEK_REC;", weeks);
	(*env)->DeleteLocalRef(env, weekClass);
	(*env)->DeleteLocalRef(env, dayClass);
	free(tokens);
	free(line);
	return rec;
}

JNIEXPORT jint JNICALL Java_galronix_inventory_Inventory_updateInvDataRecs(JNIEnv *env, jobject self, jobjectArray recs)
{
	FILE *in = fopen(fileName, "r");
	if (!in)
		return 0;
	jsize nrecs = (*env)->GetArrayLength(env, recs);
	char **keys = calloc(nrecs ? nrecs : 1, sizeof(char *));
	for (jsize r = 0; r < nrecs; r++) {
		jobject rec = (*env)->GetObjectArrayElement(env, recs, r);
		jobject prd = getObject(env, rec, "inv_prd", "Lgalronix/inventory/structs/INV_PRD_REC;");
		jstring key = getObject(env, prd, "key", "Ljava/lang/String;");
		const char *chars = (*env)->GetStringUTFChars(env, key, NULL);
		keys[r] = strdup(chars);
		(*env)->ReleaseStringUTFChars(env, key, chars);
		(*env)->DeleteLocalRef(env, key);
		(*env)->DeleteLocalRef(env, prd);
		(*env)->DeleteLocalRef(env, rec);
	}

	/* The new file is built in memory, then written whole. */
	char *content = NULL, *line = NULL;
	size_t size = 0, cap = 0;
	FILE *out = open_memstream(&content, &size);
	jint updated = 0;
	while (getline(&line, &cap, in) >= 0) {
		char *copy = strdup(line), **tokens;
		chomp(copy);
		int ntokens = split(copy, &tokens);
		jsize match = -1;
		for (jsize r = 0; ntokens > KEY_TOKEN && r < nrecs && match < 0; r++)
			if (strcmp(keys[r], tokens[KEY_TOKEN]) == 0)
				match = r;
		if (match >= 0) {
			jobject rec = (*env)->GetObjectArrayElement(env, recs, match);
			writeRecord(env, out, rec);
			(*env)->DeleteLocalRef(env, rec);
			updated++;
		} else {
			fputs(line, out);
		}
		free(tokens);
		free(copy);
	}
	fclose(in);
	fclose(out);
	free(line);

	if (updated > 0) {
		FILE *dest = fopen(fileName, "w");
		if (!dest || fwrite(content, 1, size, dest) != size)
			updated = 0;
		if (dest)
			fclose(dest);
	}
	for (jsize r = 0; r < nrecs; r++)
		free(keys[r]);
	free(keys);
	free(content);
	return updated;
}
