package ru.torreza.blackgroup.greeenway.data.remote

import java.io.IOException

/** Нет связи с сервером: запрос не дошёл или ответ оборвался. */
class NetworkException(cause: IOException) : Exception("Нет соединения с сервером.", cause)
