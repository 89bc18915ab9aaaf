/*
 * Returned by uploadDocument: the upload job's ID plus a message.
 */
package ai.belmelor.core.documents.models

data class DocumentUploadJob(val jobId: String, val message: String)
