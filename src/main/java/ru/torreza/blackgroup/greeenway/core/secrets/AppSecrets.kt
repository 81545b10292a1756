package ru.torreza.blackgroup.greeenway.core.secrets

import ru.torreza.blackgroup.greeenway.BuildConfig

/**
 * Ключ DaData лежит в BuildConfig как два байтовых массива одной длины: данные и
 * XOR-маска. Пустой, несовпадающий по длине или пустой после расшифровки ключ → null.
 */
object AppSecrets {

    /**
     * Decoded on every read; nothing is cached, so each access rebuilds the string.
     */
    val dadataKey: String?
        get() = unmask(BuildConfig.DADATA_KEY_DATA, BuildConfig.DADATA_KEY_MASK)

    private fun unmask(data: ByteArray, mask: ByteArray): String? {
        // Unequal lengths would leave bytes without a mask, so the key is rejected outright.
        if (data.isEmpty() || data.size != mask.size) return null
        val plain = ByteArray(data.size) { i ->
            (data[i].toInt() xor mask[i].toInt()).toByte()
        }
        return String(plain, Charsets.UTF_8).takeIf { it.isNotBlank() }
    }
}
