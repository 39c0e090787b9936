/*
 * Native ODBC access for com.hp.ifc.ext.exp.jniodbc.ODBCNativeConnection and SQLNativeResult.
 * A connection handle is a pointer to an ODBCNATIVECON; a result handle is the ODBC statement
 * handle. An ODBC error throws SQLNativeException with the driver's diagnostic text.
 * $Revision: 1 $
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sql.h>
#include <sqlext.h>

typedef struct
{
    SQLHENV hEnv;
    SQLHDBC hDbc;
} ODBCNATIVECON;

#define EXCEPTION_CLASS "com/hp/ifc/ext/exp/jniodbc/SQLNativeException"

/* Throws SQLNativeException with the diagnostic records of the handle */
static void throwOdbcError(JNIEnv *env, SQLSMALLINT iHandleType, SQLHANDLE hHandle, const char *sWhat)
{
    char sText[2048];
    SQLCHAR sState[6], sMessage[SQL_MAX_MESSAGE_LENGTH];
    SQLINTEGER iNative;
    SQLSMALLINT iLen, iRec = 1;
    size_t iUsed = (size_t) snprintf(sText, sizeof(sText), "%s failed", sWhat);

    while (hHandle != SQL_NULL_HANDLE && iUsed < sizeof(sText) &&
           SQL_SUCCEEDED(SQLGetDiagRec(iHandleType, hHandle, iRec++, sState, &iNative,
                                       sMessage, sizeof(sMessage), &iLen)))
        iUsed += (size_t) snprintf(sText + iUsed, sizeof(sText) - iUsed, ": [%s] %s", sState, sMessage);
    (*env)->ThrowNew(env, (*env)->FindClass(env, EXCEPTION_CLASS), sText);
}

/* Returns a Java String of the UTF-8 bytes */
static jstring newString(JNIEnv *env, const char *sBytes, jsize iLen)
{
    jclass cString = (*env)->FindClass(env, "java/lang/String");
    jmethodID mInit = (*env)->GetMethodID(env, cString, "<init>", "([BLjava/lang/String;)V");
    jbyteArray aBytes = (*env)->NewByteArray(env, iLen);

    (*env)->SetByteArrayRegion(env, aBytes, 0, iLen, (const jbyte *) sBytes);
    return (jstring) (*env)->NewObject(env, cString, mInit, aBytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* Returns the UTF-8 bytes of a Java String, to be freed by the caller */
static char *getBytes(JNIEnv *env, jstring sText)
{
    jclass cString = (*env)->FindClass(env, "java/lang/String");
    jmethodID mGetBytes = (*env)->GetMethodID(env, cString, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray aBytes = (jbyteArray) (*env)->CallObjectMethod(env, sText, mGetBytes, (*env)->NewStringUTF(env, "UTF-8"));
    jsize iLen = (*env)->GetArrayLength(env, aBytes);
    char *sBytes = malloc((size_t) iLen + 1);

    (*env)->GetByteArrayRegion(env, aBytes, 0, iLen, (jbyte *) sBytes);
    sBytes[iLen] = '\0';
    return sBytes;
}

JNIEXPORT jlong JNICALL Java_com_hp_ifc_ext_exp_jniodbc_ODBCNativeConnection_getConnection
    (JNIEnv *env, jobject oThis, jstring sConnect)
{
    ODBCNATIVECON *pCon = calloc(1, sizeof(ODBCNATIVECON));
    char *sConnectString = getBytes(env, sConnect);
    SQLRETURN iRet;

    SQLAllocHandle(SQL_HANDLE_ENV, SQL_NULL_HANDLE, &pCon->hEnv);
    SQLSetEnvAttr(pCon->hEnv, SQL_ATTR_ODBC_VERSION, (SQLPOINTER) SQL_OV_ODBC3, 0);
    SQLAllocHandle(SQL_HANDLE_DBC, pCon->hEnv, &pCon->hDbc);
    iRet = SQLDriverConnect(pCon->hDbc, NULL, (SQLCHAR *) sConnectString, SQL_NTS,
                            NULL, 0, NULL, SQL_DRIVER_NOPROMPT);
    free(sConnectString);
    if (!SQL_SUCCEEDED(iRet))
    {
        throwOdbcError(env, SQL_HANDLE_DBC, pCon->hDbc, "SQLDriverConnect");
        SQLFreeHandle(SQL_HANDLE_DBC, pCon->hDbc);
        SQLFreeHandle(SQL_HANDLE_ENV, pCon->hEnv);
        free(pCon);
        return 0;
    }
    return (jlong) (intptr_t) pCon;
}

/* Runs the query, with the values of ODBCConnection.vParameterValues bound to its ? marks */
JNIEXPORT jlong JNICALL Java_com_hp_ifc_ext_exp_jniodbc_ODBCNativeConnection_executeQuery
    (JNIEnv *env, jobject oThis, jlong lCon, jstring sQuery)
{
    ODBCNATIVECON *pCon = (ODBCNATIVECON *) (intptr_t) lCon;
    jobject vValues = (*env)->GetObjectField(env, oThis,
        (*env)->GetFieldID(env, (*env)->GetObjectClass(env, oThis), "vParameterValues", "Ljava/util/Vector;"));
    jclass cVector = (*env)->FindClass(env, "java/util/Vector");
    jint i, iCount = (*env)->CallIntMethod(env, vValues, (*env)->GetMethodID(env, cVector, "size", "()I"));
    jmethodID mElementAt = (*env)->GetMethodID(env, cVector, "elementAt", "(I)Ljava/lang/Object;");
    char **saValues = calloc((size_t) iCount + 1, sizeof(char *));
    SQLLEN *iaLengths = calloc((size_t) iCount + 1, sizeof(SQLLEN));
    char *sText = getBytes(env, sQuery);
    SQLHSTMT hStmt = SQL_NULL_HANDLE;
    SQLRETURN iRet;

    iRet = SQLAllocHandle(SQL_HANDLE_STMT, pCon->hDbc, &hStmt);
    if (SQL_SUCCEEDED(iRet))
        iRet = SQLPrepare(hStmt, (SQLCHAR *) sText, SQL_NTS);
    for (i = 0; i < iCount && SQL_SUCCEEDED(iRet); i++)
    {
        saValues[i] = getBytes(env, (jstring) (*env)->CallObjectMethod(env, vValues, mElementAt, i));
        iaLengths[i] = (SQLLEN) strlen(saValues[i]);
        iRet = SQLBindParameter(hStmt, (SQLUSMALLINT) (i + 1), SQL_PARAM_INPUT, SQL_C_CHAR, SQL_VARCHAR,
                                (SQLULEN) iaLengths[i] + 1, 0, saValues[i], iaLengths[i] + 1, &iaLengths[i]);
    }
    if (SQL_SUCCEEDED(iRet))
        iRet = SQLExecute(hStmt);
    if (!SQL_SUCCEEDED(iRet))
    {
        if (hStmt == SQL_NULL_HANDLE)
            throwOdbcError(env, SQL_HANDLE_DBC, pCon->hDbc, "SQLAllocHandle");
        else
            throwOdbcError(env, SQL_HANDLE_STMT, hStmt, "Query");
        SQLFreeHandle(SQL_HANDLE_STMT, hStmt);
        hStmt = SQL_NULL_HANDLE;
    }
    for (i = 0; i < iCount; i++)
        free(saValues[i]);
    free(saValues);
    free(iaLengths);
    free(sText);
    return (jlong) (intptr_t) hStmt;
}

JNIEXPORT void JNICALL Java_com_hp_ifc_ext_exp_jniodbc_ODBCNativeConnection_release
    (JNIEnv *env, jobject oThis, jlong lCon)
{
    ODBCNATIVECON *pCon = (ODBCNATIVECON *) (intptr_t) lCon;

    if (pCon == NULL)
        return;
    SQLDisconnect(pCon->hDbc);
    SQLFreeHandle(SQL_HANDLE_DBC, pCon->hDbc);
    SQLFreeHandle(SQL_HANDLE_ENV, pCon->hEnv);
    free(pCon);
}

JNIEXPORT jint JNICALL Java_com_hp_ifc_ext_exp_jniodbc_SQLNativeResult_getNumResultCols
    (JNIEnv *env, jobject oThis, jlong lStmt)
{
    SQLHSTMT hStmt = (SQLHSTMT) (intptr_t) lStmt;
    SQLSMALLINT iCols = 0;

    if (!SQL_SUCCEEDED(SQLNumResultCols(hStmt, &iCols)))
        throwOdbcError(env, SQL_HANDLE_STMT, hStmt, "SQLNumResultCols");
    return iCols;
}

JNIEXPORT jstring JNICALL Java_com_hp_ifc_ext_exp_jniodbc_SQLNativeResult_getColumnName
    (JNIEnv *env, jobject oThis, jlong lStmt, jint iColumn)
{
    SQLHSTMT hStmt = (SQLHSTMT) (intptr_t) lStmt;
    SQLCHAR sName[256];
    SQLSMALLINT iLen, iType, iDigits, iNullable;
    SQLULEN iSize;

    if (!SQL_SUCCEEDED(SQLDescribeCol(hStmt, (SQLUSMALLINT) iColumn, sName, sizeof(sName), &iLen,
                                      &iType, &iSize, &iDigits, &iNullable)))
    {
        throwOdbcError(env, SQL_HANDLE_STMT, hStmt, "SQLDescribeCol");
        return NULL;
    }
    return newString(env, (const char *) sName, (jsize) strlen((const char *) sName));
}

JNIEXPORT jboolean JNICALL Java_com_hp_ifc_ext_exp_jniodbc_SQLNativeResult_next
    (JNIEnv *env, jobject oThis, jlong lStmt)
{
    SQLHSTMT hStmt = (SQLHSTMT) (intptr_t) lStmt;
    SQLRETURN iRet = SQLFetch(hStmt);

    if (iRet == SQL_NO_DATA)
        return JNI_FALSE;
    if (!SQL_SUCCEEDED(iRet))
    {
        throwOdbcError(env, SQL_HANDLE_STMT, hStmt, "SQLFetch");
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

/* Returns the column's data of the current row as a String, or null for SQL NULL */
JNIEXPORT jobject JNICALL Java_com_hp_ifc_ext_exp_jniodbc_SQLNativeResult_getObject
    (JNIEnv *env, jobject oThis, jlong lStmt, jint iColumn)
{
    SQLHSTMT hStmt = (SQLHSTMT) (intptr_t) lStmt;
    size_t iSize = 1024, iUsed = 0;
    char *sData = malloc(iSize);
    SQLLEN iInd = 0;
    SQLRETURN iRet;
    jobject oResult = NULL;

    /* read in pieces until the whole value is there; each piece ends with a NUL */
    while ((iRet = SQLGetData(hStmt, (SQLUSMALLINT) iColumn, SQL_C_CHAR, sData + iUsed,
                              (SQLLEN) (iSize - iUsed), &iInd)) == SQL_SUCCESS_WITH_INFO
           && (iInd == SQL_NO_TOTAL || (size_t) iInd >= iSize - iUsed))
    {
        iUsed = iSize - 1;
        iSize *= 2;
        sData = realloc(sData, iSize);
    }
    if (!SQL_SUCCEEDED(iRet))
        throwOdbcError(env, SQL_HANDLE_STMT, hStmt, "SQLGetData");
    else if (iInd != SQL_NULL_DATA)
        oResult = newString(env, sData, (jsize) (iUsed + strlen(sData + iUsed)));
    free(sData);
    return oResult;
}

JNIEXPORT void JNICALL Java_com_hp_ifc_ext_exp_jniodbc_SQLNativeResult_release
    (JNIEnv *env, jobject oThis, jlong lStmt)
{
    if (lStmt != 0)
        SQLFreeHandle(SQL_HANDLE_STMT, (SQLHSTMT) (intptr_t) lStmt);
}
