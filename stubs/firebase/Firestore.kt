// Stands in for Firebase Firestore (the invites/rels writes of AppViewModel), which is not served
// here: set/update/delete of a document go to the stub chat server's /docs/{collection}/{id}, at
// SendiApi's base URL with its session, so SendiApi.myInvites()/myRels() read back what was written.
package com.google.firebase.firestore

import app.sendi.chat.SendiApi
import app.sendi.chat.jsonValue
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Callable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import org.json.JSONObject

class FirebaseFirestore private constructor() {
    fun collection(path: String) = CollectionReference(path)

    companion object {
        private val instance = FirebaseFirestore()
        @JvmStatic fun getInstance() = instance
    }
}

class CollectionReference internal constructor(private val path: String) {
    fun document(id: String) = DocumentReference("$path/$id")
}

class DocumentReference internal constructor(private val path: String) {
    /** A Map is written as is; any other object by its getters, as Firestore does. */
    fun set(data: Any): Task<Void?> = write("PUT", if (data is Map<*, *>) jsonValue(data) as JSONObject else
        JSONObject().also { o ->
            data.javaClass.methods.filter { it.name.startsWith("get") && it.parameterCount == 0 && it.name != "getClass" }
                .forEach { o.put(it.name.removePrefix("get").replaceFirstChar(Char::lowercase), jsonValue(it.invoke(data))) }
        })

    fun update(field: String, value: Any?): Task<Void?> = write("POST", JSONObject().put(field, jsonValue(value)))
    fun delete(): Task<Void?> = write("DELETE", null)

    private fun write(method: String, body: JSONObject?): Task<Void?> =
        Tasks.call(Dispatchers.IO.asExecutor(), Callable<Void?> { SendiApi.request(method, "/docs/$path", body); null })
}
