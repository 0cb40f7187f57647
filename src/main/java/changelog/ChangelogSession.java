package changelog;

/**
 * Сессия журнала изменений.
 */
public class ChangelogSession {
}
