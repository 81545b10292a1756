package ru.torreza.blackgroup.greeenway.core.documents

/**
 * Стадия состояния дедлайна документа.
 *
 *  - [EXPIRED] — срок уже прошёл; [LAST_DAY] — сегодня последний день.
 *  - [DAY_1] — остался один день; [URGENT] — осталось не больше urgentDays.
 *  - [WARNING] — осталось не больше warningDays.
 *  - [OK] — запас больше warningDays.
 *  - [UNKNOWN] — срок не указан.
 */
enum class DeadlineStage { UNKNOWN, OK, WARNING, URGENT, DAY_1, LAST_DAY, EXPIRED }
