package com.elsalin.ime.data

import com.google.gson.reflect.TypeToken

/** Generic type token for Gson deserialization of history record lists. */
class HistoryRecordListType : TypeToken<List<HistoryRecord>>()
