/*
 * Turns the task list XML file into two string vectors, one for the checks element and one for the
 * cleans element, each listing every task's six attributes as flat text. Any failure to read or
 * parse the file surfaces as a FatalException that names the file.
 */
package oracle.install.db.deinstall.wrapper;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.ops.util.FatalException;

public class ParseXMLData
{
  private static final String[] s_lists = { "checks", "cleans" };
  private static final String[] s_taskAttrs = { "module", "class", "method", "continueOnError", "deconfigTool", "taskType" };

  /**
   * Reads the task list (deinstall.xml) into [checks, cleans]: each list is a header entry, the
   * list's name, then six "name=value" entries a task, in the order of s_taskAttrs.
   */
  public static Vector<Vector<String>> getRacDeinstallDeconfigAttrs(String file) throws FatalException
  {
    Vector<Vector<String>> products = new Vector<>();
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
      // Only the first element with each list name counts; a file without it still yields a vector
      // holding just the name.
      for (String listName : s_lists) {
        Vector<String> tasks = new Vector<>();
        tasks.add(listName);
        NodeList lists = doc.getElementsByTagName(listName);
        NodeList taskNodes = lists.getLength() == 0 ? null : ((Element) lists.item(0)).getElementsByTagName("task");
        for (int i = 0; taskNodes != null && i < taskNodes.getLength(); i++) {
          for (String attr : s_taskAttrs) {
            // A missing attribute reads as an empty string, so it still adds an entry such as
            // "module="; two tasks make a vector of 1 + 2 × 6 = 13 entries.
            tasks.add(attr + "=" + ((Element) taskNodes.item(i)).getAttribute(attr));
          }
        }
        products.add(tasks);
      }
    }
    catch (Exception e) {
      throw new FatalException(DeinstallResourceBundle.getString("S_TASK_LIST_ERR", new Object[] { file, e.getMessage() }));
    }
    return products;
  }
}
