package siva;

/**
 * The markup of an element referenced in place, with its language and its dotted path.
 */
public class XMLChunk
{
  public String xml;
  public String language;
  public String path;

  public XMLChunk(String xml, String language, String path)
  {
    this.xml = xml;
    this.language = language;
    this.path = path;
  }

  @Override
  public String toString()
  {
    return xml;
  }
}
