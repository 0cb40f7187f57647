/*
 * Immutable two-sided result, used by WebClient.postJson. A factory fixes which side is set, and
 * the getter for the other side returns null. Test isRight or isLeft first, because a null payload
 * on either side looks the same through the getters.
 */
package common.base;

/**
 * Одно из двух значений: слева ошибка, справа результат.
 */
public final class Either<L, R> {

  private final L left;
  private final R right;
  private final boolean isRight;

  private Either(L left, R right, boolean isRight) {
    this.left = left;
    this.right = right;
    this.isRight = isRight;
  }

  public static <L, R> Either<L, R> left(L value) {
    return new Either<>(value, null, false);
  }

  public static <L, R> Either<L, R> right(R value) {
    return new Either<>(null, value, true);
  }

  public boolean isLeft() {
    return !isRight;
  }

  public boolean isRight() {
    return isRight;
  }

  public L getLeft() {
    return left;
  }

  public R getRight() {
    return right;
  }
}
