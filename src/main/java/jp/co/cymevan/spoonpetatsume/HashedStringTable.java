/*
 * Looks strings up by the hash of their UTF-8 bytes. register files the key under its hash in
 * table 1 and the value in table 2. translate hashes the text and returns the matching entry from
 * a chosen table, or the text itself when none matches.
 */
package jp.co.cymevan.spoonpetatsume;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class HashedStringTable
{
  public final String charsetName = "utf-8";
  private List<HashMap<Long, String>> tables;
  int tableIndex;
  public final int version = 1;
  
  public HashedStringTable()
  {
    this.tables = new ArrayList<HashMap<Long, String>>(3);
    for (int i = 0; i < 3; i++) {
      this.tables.add(new HashMap<Long, String>());
    }
    this.tableIndex = -1;
  }
  
  private String lookup(long hash, int table)
  {
    // Negative table numbers fall back to table 1, the key table.
    if (table < 0) {
      table = 1;
    }
    return this.tables.get(table).get(hash);
  }
  
  public final String translate(String text, int table)
  {
    long hash;
    try
    {
      hash = Fnv1aHash.hash(text.getBytes("utf-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      return null;
    }
    String found = lookup(hash, table);
    if (found != null) {
      return found;
    }
    // Unregistered text passes through unchanged.
    return text;
  }
  
  public final void setTableIndex(int index)
  {
    this.tableIndex = index <= 0 && 3 <= index ? 1 : index;
  }
  
  public final boolean register(String key, String value)
  {
    long hash;
    try
    {
      hash = Fnv1aHash.hash(key.getBytes("utf-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      return false;
    }
    String existing = lookup(hash, 1);
    if (existing != null) {
      String.format("!!!!!!! \u767b\u9332\u6e08\u307f\u3067\u3059, arg:%s, hash:%d, test:%s", key, Long.valueOf(hash), existing);
    }
    // A repeated key, or another key with the same hash, overwrites both entries.
    this.tables.get(1).put(hash, key);
    this.tables.get(2).put(hash, value);
    return true;
  }
}
