package siva;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * The test of a layout format: an XPath 1.0 boolean expression evaluated with the node as
 * context, e.g. "@quantity", "@type='main'", "not(@n)" or "persName".
 */
public class TestValueInfo
{
  String test;
  XPathExpression expression;

  public TestValueInfo(String test)
  {
    this.test = test;
    try
    {
      expression = XPathFactory.newInstance().newXPath().compile(test);
    }
    catch (Exception ex)
    {
      System.out.format("Illegal test %s: %s\n", test, ex.getMessage());
    }
  }

  /**
   * Never throws: an illegal test or a failed evaluation prints the message and gives false.
   */
  public boolean evaluate(Node node)
  {
    if (expression == null) return false;
    try
    {
      return (Boolean) expression.evaluate(node, XPathConstants.BOOLEAN);
    }
    catch (Exception ex)
    {
      System.out.format("Test %s failed with %s\n", test, ex.getMessage());
      return false;
    }
  }
}
