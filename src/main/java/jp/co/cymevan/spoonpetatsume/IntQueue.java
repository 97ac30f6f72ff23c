/*
 * A fixed-capacity first-in, first-out queue of up to 30 ints: push appends at count and refuses
 * when full, and pop takes index 0 and shifts the rest left. On an empty queue, peek gives -1,
 * while get and pop give 0.
 */
package jp.co.cymevan.spoonpetatsume;

public final class IntQueue {
  int[] items = new int[30];
  int count = 0;

  public final boolean isEmpty() {
    return count == 0;
  }

  public final boolean push(int value) {
    if (isFull()) {
      return false;
    }
    this.items[this.count] = value;
    this.count++;
    return true;
  }

  /** The first item, -1 when empty. */
  public final int peek() {
    return isEmpty() ? -1 : this.items[0];
  }

  public final int get(int index) {
    return isEmpty() ? 0 : this.items[index];
  }

  public final boolean isFull() {
    return this.count == this.items.length;
  }

  public final int pop() {
    int value = 0;
    if (!isEmpty()) {
      value = get(0);
      int i = 1;
      // The shift costs one copy per remaining item; for example [4,7,9] becomes [7,9] with count
      // 2.
      while (i < this.count) {
        this.items[(i - 1)] = this.items[i];
        i++;
      }
      this.count--;
    }
    return value;
  }
}
