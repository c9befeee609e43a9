/*
 * One contract serves both writing and reading a message. Each serialize call takes a parameter
 * name and a value and returns a value, so a message can describe its fields once in
 * serializeParameters and run that code in either direction; start and end bracket one message.
 * The constants define the text format that reading contexts parse.
 */
package et.cqnl.mobile.messagehandling;

import java.util.Date;
import java.util.Vector;

public interface ISerializingBaseContext
{
  /**
   * Prefixes put in front of a parameter name to mark a list of values, a list of nested objects,
   * or one nested object.
   */
  public final static String TypeListPrefix = "typelist:";
  public final static String ObjectListPrefix = "objlist:";
  public final static String ObjectPrefix = "obj:";
  /**
   * Payload markers, each followed by "=" and a length in the text.
   */
  public final static String PayloadPrefix   = "_PLL";
  public final static String BinaryPayloadPrefix   = "_BPLL";
  public final static String Escaped = "@";
  public final static String EscapedEscaped = "@a";
  public final static String EscapedDelimiter = "@p";
  public final static String EscapedAssignment = "@e";
  public final static String Delimiter = "|";
  public final static String Assignment = "=";

  void start(String interfaceName, String messageName, String messageId);
  void end();

  String serialize(String name, String v);
  int serialize(String name, int v);
  boolean serialize(String name, boolean v);
  double serialize(String name, double v);
  byte[] serialize(String name, byte[] v);
  Date serialize(String name, Date v);

  /**
   * Lists come in two forms: nested objects built by the factory, or plain values converted to the
   * given class.
   */
  Vector serialize(String name, Vector l, MessageObjectFactory messageObjectFactory);
  Vector serialize(String name, Vector l, Class typeObject);

  MessageObject serialize(String name, MessageObject m, MessageObjectFactory messageObjectFactory);

  String serializePayload(String payload);
  String serializeBinaryPayload(String payload);
}
