/*
 * Captures the List<ClipboardEntry> type so Gson can deserialize a generic list.
 */
package com.elsalin.ime.data

import com.google.gson.reflect.TypeToken

class ClipboardEntryListType : TypeToken<List<ClipboardEntry>>()
