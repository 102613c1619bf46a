/*
 * Wraps one DOM document that is parsed from a file path or a class loader resource, keeping its
 * first child as the root. Static helpers search any node: direct children, first child, all
 * descendants, attribute lookup and a depth-first search by attribute value. Instance methods
 * create elements owned by this document and attach them under the root or a given parent, and
 * save or saveToFile write the tree back as indented UTF-8. createXmlFile is separate and writes a
 * new file holding only an empty root element.
 */
package com.qihoo.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * xml解析类
 * 
 */
public class XmlParser {

    /**
     * Every element created by the instance methods belongs to this document, and that is what
     * allows them to be appended to its nodes.
     */
    private Document document;
    private Node root;
    /**
     * This keeps the name passed to the constructor so that save can write back to the same path.
     */
    private String fileName;

    /**
     * 解析xml文件并获取根节点引用
     * 
     * @param fileNameEx
     * @param fromResource
     */
    public XmlParser(String fileNameEx, boolean fromResource) {

        fileName = fileNameEx;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        InputStream fileInput = null;
        try {
            DocumentBuilder db = factory.newDocumentBuilder();
            if (fromResource) {
                // With fromResource set, the name is a class loader resource path rather than a file
                // system path.
                fileInput = this.getClass().getClassLoader().getResourceAsStream(fileNameEx);
            } else {
                fileInput = new FileInputStream(new File(fileNameEx));
            }
            document = RedlineRules.parseDocument(fileInput);
        } catch (ParserConfigurationException ex) {
            // Checked parse and I/O failures are rethrown unchecked, so construction either yields
            // a parsed document or throws.
            throw new RuntimeException(ex);
        } catch (FileNotFoundException fe) {
            throw new RuntimeException(fe);
        } catch (SAXException se) {
            throw new RuntimeException(se);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        } finally {
            // The input stream is closed on both success and failure. A failing close is only
            // printed.
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The root is the document's first child node, which is its root element only when no
        // comment or processing instruction comes before it.
        root = document.getFirstChild();
    }

    /**
     * 获得根节点
     * 
     * @return
     */
    public final Node getRoot() {

        return root;
    }

    /**
     * 添加子节点
     * 
     * @param tagName
     * @return
     */
    public final Node addChildElement(String tagName) {

        // Passing null attributes makes appendElement skip the attribute step and add a bare
        // element under the root.
        return addChildElementWithAttributes(tagName, null);
    }

    /**
     * 添加子节点，并设置属性值
     * 
     * @param tagName
     * @param attributes
     * @return
     */
    public final Node addChildElementWithAttributes(String tagName, Map<String, String> attributes) {

        Node childNode = appendElement(root, tagName, attributes, null);
        return childNode;
    }

    /**
     * 添加子节点
     * 
     * @param parentNode
     * @param childTagName
     * @param attributes
     * @return
     */
    public final Node addElement(Node parentNode, String childTagName, Map<String, String> attributes) {

        Node childNode = appendElement(parentNode, childTagName, attributes, null);
        return childNode;
    }

    /**
     * 添加子节点
     * 
     * @param parentNode
     * @param childTagName
     * @param txtValue
     * @return
     */
    public final Node addElementWithText(Node parentNode, String childTagName, String txtValue) {

        Node childNode = appendElement(parentNode, childTagName, null, txtValue);
        return childNode;
    }

    /**
     * 添加子节点
     * 
     * @param parentNode
     * @param tagName
     * @param attributes
     * @param txtValue
     * @return
     */
    public final Node appendElement(Node parentNode, String tagName, Map<String, String> attributes, String txtValue) {

        // Attributes are set in the map's iteration order. Text, when given, becomes the element's
        // only content, and the new element is appended as the parent's last child.
        Element element = document.createElement(tagName);
        if (attributes != null) {
            Set<String> set = attributes.keySet();
            for (String key : set) {
                String value = attributes.get(key);
                element.setAttribute(key, value);
            }

        }

        if (txtValue != null) {
            element.setTextContent(txtValue);
        }

        // The parent must belong to this document. A node from another document has to go through
        // importNode first.
        parentNode.appendChild(element);
        return element;
    }

    /**
     * 添加子节点
     * 
     * @param node
     */

    public final void appendToRoot(Node node) {

        // The node must already be owned by this document, for example as the result of importNode
        // or createElement.
        root.appendChild(node);
    }

    /**
     * 导入子节点
     * 
     * @param node
     * @return
     */
    public final Node importNode(Node node, boolean isOpinion) {

        // This returns a deep copy owned by this document but not yet attached anywhere. The
        // second argument is not used.
        return document.importNode(node, true);
    }

    /**
     * 提取节点
     * 
     * @param tagName
     * @return
     */
    public final List<Node> extractNodesByName(String tagName) {

        // Matches are detached from the tree and returned, so the document loses them until they
        // are appended again.
        return collectAndRemoveNodes(root, tagName);
    }

    /**
     * 删除节点
     * 
     * @param node
     */
    public static void removeNode(Node node) {

        // The node must have a parent, because getParentNode returns null for a detached node.
        node.getParentNode().removeChild(node);
    }

    /**
     * 移除指定名称的子节点(递归)
     * 
     * @param node
     * @param tagName
     */
    private static List<Node> collectAndRemoveNodes(Node node, String tagName) {

        // A matching element is removed with its whole subtree and is not searched further.
        // Non-matching elements are searched recursively. Example: for root children a and b,
        // where b contains a, both a elements are returned and removed.
        List<Node> nodes = new ArrayList<Node>();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            if (child == null || child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // Names are compared exactly, case-sensitive and including any prefix such as
            // "android:".
            if (child.getNodeName().equals(tagName)) {
                nodes.add(child);
                node.removeChild(child);
                // the live child list shifted left, revisit this index
                --i;
            } else {
                nodes.addAll(collectAndRemoveNodes(child, tagName));
            }
        }
        return nodes;
    }

    /**
     * 获取子孙节点
     * 
     * @param tagName
     * @return
     */
    public final ArrayList<Node> getDescendantsByName(String tagName) {

        return getDescendantsByName(root, tagName);
    }

    /**
     * 获取子节点
     * 
     * @param tagName
     * @return
     */
    public final ArrayList<Node> getChildrenByName(String tagName) {

        return getChildrenByName(root, tagName);
    }

    /**
     * 获取指定节点下指定名称的子节点集合
     * 
     * @param parentNode
     * @param tagName
     * @return
     */
    public static ArrayList<Node> getChildrenByName(Node parentNode, String tagName) {

        // Only direct element children are examined. Text, comments and deeper elements are
        // ignored.
        ArrayList<Node> nodes = new ArrayList<Node>();
        NodeList children = parentNode.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            if (child == null || child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (child.getNodeName().equals(tagName)) {
                nodes.add(child);
            }
        }
        return nodes;
    }

    /**
     * 获取第一个指定名称的子节点
     * 
     * @param tagName
     * @return
     */
    public final Node getFirstChildByName(String tagName) {

        return getFirstChildByName(root, tagName);
    }

    /**
     * 获取指定节点下的第一个指定名称的子节点
     * 
     * @param parentNode
     * @param tagName
     * @return
     */
    public static Node getFirstChildByName(Node parentNode, String tagName) {

        // This returns the first direct element child with the name, or null when there is none.
        NodeList children = parentNode.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            if (child == null || child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (child.getNodeName().equals(tagName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * 获取指定名称的文本值子节点
     * 
     * @param parentNode
     * @param tagName
     * @return
     */
    public static String getChildText(Node parentNode, String tagName) {

        Node child = null;
        if ((child = getFirstChildByName(parentNode, tagName)) != null) {
            // The child's whole text content, including text in nested elements, is trimmed before
            // it is returned.
            return child.getTextContent().trim();
        }
        return null;
    }

    /**
     * 获取指定节点名称的属性值
     * 
     * @param element
     * @param attrName
     * @return
     */
    public static String getAttribute(Node element, String attrName) {

        String val = null;
        NamedNodeMap attrs = element.getAttributes();
        Node attr = null;
        // This returns null for a missing attribute and for nodes without attributes, such as text
        // nodes.
        if (attrs == null || (attr = attrs.getNamedItem(attrName)) == null) {
            return val;
        }
        // The attribute value is trimmed, so " MAIN " comes back as "MAIN".
        val = attr.getNodeValue().trim();
        return val;
    }

    /**
     * 创建元素
     * 
     * @param tagName
     * @param attributes
     * @return
     */
    public final Element createElement(String tagName, Map<String, String> attributes) {

        // The element is created but not attached, so the caller must append it.
        Element element = document.createElement(tagName);
        if (attributes != null) {
            Set<String> set = attributes.keySet();
            for (String key : set) {
                String value = attributes.get(key);
                element.setAttribute(key, value);
            }
        }
        return element;
    }

    /**
     * 创建元素
     * 
     * @param tagName
     * @return
     */
    public final Element createElement(String tagName) {

        return createElement(tagName, null);
    }

    /**
     * 创建文本节点
     * 
     * @param tagName
     * @param txtValue
     * @return
     */
    public final Text createTextNode(String tagName, String txtValue) {

        // The first argument becomes the initial text, which setTextContent then replaces, so the
        // node ends up holding txtValue.
        Text text = document.createTextNode(tagName);
        text.setTextContent(txtValue);
        return text;
    }

    /**
     * 查找子节点
     * 
     * @param tagName
     * @param attrName
     * @param attrValue
     * @return
     */
    public final Node findChildByAttribute(String tagName, String attrName, String attrValue) {

        return findChildByAttribute(root, tagName, attrName, attrValue);
    }

    /**
     * 查找子节点
     * 
     * @param node
     * @param tagName
     * @param attrName
     * @param attrValue
     * @return
     */
    public static Node findChildByAttribute(Node node, String tagName, String attrName, String attrValue) {

        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            if (child == null || child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // Tag and attribute names must match exactly, while the attribute value is compared
            // case-insensitively.
            if (child.getNodeName().equals(tagName)) {
                NamedNodeMap attrs = child.getAttributes();
                Node attr = attrs == null ? null : attrs.getNamedItem(attrName);
                if (attr != null) {
                    String val = attr.getNodeValue();
                    if (val.equalsIgnoreCase(attrValue)) {
                        return child;
                    }
                }
            }
            // The search is depth-first pre-order: a child is tested before its descendants, and
            // earlier siblings' subtrees before later siblings. The first hit is returned.
            Node grandChild = findChildByAttribute(child, tagName, attrName, attrValue);
            if (grandChild != null) {
                return grandChild;
            }
        }
        return null;
    }

    /**
     * 获取某个节点的所有子孙节点
     * 
     * @param parentNode
     * @param tagName
     * @return
     */
    public static ArrayList<Node> getDescendantsByName(Node parentNode, String tagName) {

        ArrayList<Node> nodes = new ArrayList<Node>();
        NodeList children = parentNode.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            if (child == null || child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (child.getNodeName().equals(tagName)) {
                nodes.add(child);
            }
            // The search continues inside matching elements as well, so nested matches are
            // included in pre-order.
            ArrayList<Node> grandChildren = getDescendantsByName(child, tagName);
            nodes.addAll(grandChildren);
        }
        return nodes;
    }

    /**
     * 保存为xml文件
     * 
     * @param FileName
     */
    public final void saveToFile(String FileName) {

        TransformerFactory tFactory = TransformerFactory.newInstance();
        PrintWriter out = null;
        try {
            Transformer transformer = tFactory.newTransformer();
            DOMSource source = new DOMSource(document);
            // The declared encoding and the writer's charset are both UTF-8, so the header agrees
            // with the bytes written.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(FileName), "utf-8"));
            StreamResult result = new StreamResult(out);
            transformer.transform(source, result);
        } catch (TransformerConfigurationException e) {
            // Failures are printed rather than thrown, so a caller cannot tell from this method
            // whether the file was written.
            System.out.println(e.getMessage());
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        } catch (FileNotFoundException e) {
            System.out.println(e.getMessage());
        } catch (TransformerException e) {
            System.out.println(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            System.out.println(e.getMessage());
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * 保存文件
     */
    public final void save() {

        // For a parser built with fromResource set, the stored name is a resource path, resolved here
        // as a file path from the working directory.
        saveToFile(fileName);
    }

    /**
     * 创建一个xml文件
     * 
     * @param FileName
     * @param RootName
     */
    public static boolean createXmlFile(String FileName, String RootName) {

        Document docDom = null;
        PrintWriter out = null;
        boolean flgCreated = false;
        try {
            DocumentBuilderFactory dbfFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dbBuilder = dbfFactory.newDocumentBuilder();
            // The new document holds only the named root element, so the file is written with an
            // empty root.
            docDom = dbBuilder.newDocument();
            docDom.setXmlVersion("1.0");
            Element xmlElement = docDom.createElement(RootName);
            docDom.appendChild(xmlElement);
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            DOMSource source = new DOMSource(docDom);
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(FileName), "utf-8"));
            StreamResult result = new StreamResult(out);
            transformer.transform(source, result);
            flgCreated = true;
        } catch (Exception e) {
            // Any failure, including an invalid root name or a path that cannot be written, is
            // reported only as false.
            flgCreated = false;
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return flgCreated;
    }
}
