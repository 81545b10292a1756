package ru.torreza.blackgroup.greeenway.core.epl

/** Сервер не отдал ЭПЛ: [code] — HTTP-код ответа (404 — документ ещё формируется). */
class EplDownloadException(val code: Int) : Exception("Не удалось скачать ЭПЛ (код $code).")
