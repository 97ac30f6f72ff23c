/*
 * Fixed-capacity int stack where top indexes the last pushed value and is -1 when empty; empty,
 * full or past-top cases return -1 or false without changing it.
 */
package jp.co.cymevan.spoonpetatsume;

public final class IntStack
{
  int[] data;
  int top;
  
  public IntStack(int capacity)
  {
    this.data = new int[capacity];
    this.top = -1;
  }
  
  public final int remainingCapacity()
  {
    // Capacity 4 with top 1 (two values) leaves 4-1-1 = 2 slots.
    return -1 + this.data.length - this.top;
  }
  
  public final int get(int index)
  {
    // Indexes count from the bottom, so 0 is the first pushed value.
    if ((!isEmpty()) && (this.top >= index)) {
      return this.data[index];
    }
    return -1;
  }
  
  public final int set(int index, int value)
  {
    if (isEmpty()) {
      return -1;
    }
    if (this.top >= index)
    {
      this.data[index] = value;
      return value;
    }
    return -1;
  }
  
  public final boolean push(int value)
  {
    if (isFull()) {
      return false;
    }
    this.top += 1;
    this.data[this.top] = value;
    return true;
  }
  
  public final int[] toArray()
  {
    if (isEmpty()) {
      return new int[0];
    }
    // Copies bottom-first, so the last pushed value ends the result.
    int[] result = new int[1 + this.top];
    System.arraycopy(this.data, 0, result, 0, 1 + this.top);
    return result;
  }
  
  public final boolean isEmpty()
  {
    return this.top < 0;
  }
  
  public final boolean isFull()
  {
    // Full once top reaches the last slot, capacity minus one.
    return -1 + this.data.length <= this.top;
  }
  
  public final int peek()
  {
    if (isEmpty()) {
      return -1;
    }
    return this.data[this.top];
  }
  
  public final int pop()
  {
    if (isEmpty()) {
      return -1;
    }
    int value = this.data[this.top];
    this.top -= 1;
    return value;
  }
}
