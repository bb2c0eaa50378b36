package oracle.ord.dicom.ds;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.attr.DicomLabeledValue;
import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomMetadataDocument;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomAttrManager;
import oracle.ord.dicom.obj.DicomAttrProvider;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.dicom.util.Tuple2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The raw container for all DICOM attribute values.
 */
public class DicomDataSet implements DicomAttrProvider, DicomAttrManager
{
	private LazyLogger s_log = new LazyLogger(
			Logger.getLogger("oracle.ord.dicom.ds.DicomDataSet"));
	/**
	 * Read once from the runtime preferences when the class is loaded; used as the initial map
	 * capacity.
	 */
	private final static int AVG_ATTR_NUM = DicomContext.getContext().getRuntimePref().getAvgAttrNum();
	
	/**
	 * Map of <tag, attrValue>.
	 * 
	 */
	protected HashMap<DicomAttrTag, DicomAttrValue> m_attrs;
	protected DicomLocatorPathGroup m_dtl;
	protected DicomAttrTag m_sq_tag;

	/**
	 * Constructs an empty dataset that references all attributes.
	 */
	public DicomDataSet()
	{
		m_dtl = DicomAllAttrLPG.getInstance();
		m_sq_tag = null;
		m_attrs = new HashMap<DicomAttrTag, DicomAttrValue>(AVG_ATTR_NUM);
	}

	public void close()
	{		
	}
	
	/**
	 * Sets a new detail tag list.
	 * @param dtlist detail tag list
	 */
	public void setDefaultTagList(DicomLocatorPathGroup dtlist)
	{
		m_dtl = dtlist;
	}

	/**
	 * Leaves the tag list unchanged when there is no parent scope.
	 */
	@SuppressWarnings("unchecked")
	public void initDefaultTagList(final DicomDataSet parent_scope, final int item_num)
	{
		if (parent_scope == null)
			return;

		assert parent_scope.m_sq_tag != null;
		s_log.finest(new Lazy<String>() {
			public String force()
			{
				return "set default tag list for " + parent_scope.m_sq_tag
						+ " current item num " + item_num;
			}
		});
		// The child tag list is keyed by the parent's container tag plus the item number. The stop
		// tag is cleared so the item is parsed to its own end.
		UserAttrTag tag = new UserAttrTag(parent_scope.m_sq_tag);
		tag.setItemNum(item_num);

		m_dtl = parent_scope.m_dtl.getChildGroup(tag);
		m_dtl.clearStopTag();
		
		assert m_dtl != null;
	
	}
	
	public boolean covers(final int item_num)
	{
		s_log.finest(new Lazy<String>() {
			public String force()
			{
				return "Checking covers for "
						+ m_sq_tag
						+ " item "
						+ item_num;
			};
		});
		
		// Requires m_sq_tag to be set by a prior read, write or parse of a container.
		UserAttrTag tag = new UserAttrTag(m_sq_tag);
		tag.setItemNum(item_num);
		
		return m_dtl.covers(tag);
	}
	
	/**
	 * Reads the attributes held by the child elements of a document element.
	 * Container elements among them open a new scope.
	 * 
	 * @param elem
	 *            Document element whose child elements represent the
	 *            attributes of the dataset.
	 * 
	 */
	public void read(DicomMetadataDocument document, Element elem)
			throws DicomException
	{
		final Element elem_c = elem;
		s_log.finest(new Lazy<String>() {
			public String force()
			{
				return "reading dataset <" + elem_c.getNodeName() + ">";
			}
		});

		// Check if any child nodes are there
		if (elem.hasChildNodes())
		{
			NodeList nlTag = elem.getChildNodes();
			for (int nTag = 0; nTag < nlTag.getLength(); nTag++)
			{
				Node node = nlTag.item(nTag);
				short type = node.getNodeType();
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{

					Element e = (Element) nlTag.item(nTag);
					DicomAttrTag key = DicomAttrTagFactory.createDicomAttrTag(
							document, e);
					// Pixel data is given a scope like a sequence; the document's current scope
					// must be set before the value is built from the element.
					if(key.isContainerType() || key.getStaticTag().equals(DicomAttrTag.PIXEL_DATA))
					{
						s_log.finest("found container tag, create new scope");
						m_sq_tag = key;
						if(document != null)
						{
							document.setCurScope(this);
						}
					}
					add(new DicomAttrValue(document, e));
					
				} // end of type == Node.ELEMENT_NODE
				else
				{
					if (type == Node.ATTRIBUTE_NODE)
						// TODO Handle attribute node
						s_log.finest("Found attribute node in dataset");
					if (type == Node.TEXT_NODE)
						// TODO: Handle text node
						s_log.finest("Found text node in dataset");

				} // end of else
			} // end of for
		} // end of if(elem.hasChildNodes())
		else
		{
			s_log.finer(new Lazy<String>() {
				public String force()
				{
					return " no child elem found inside of "
							+ elem_c.getNodeName();
				}
			});
		}
	} // end of the method read(DicomMetadataDocument document, Element
		// elem)

	/**
	 * Implement the interface
	 */
	public void read(Element element) throws DicomException
	{
		this.read(null, element);
	}

	/**
	 * Implement the interface
	 */
	public boolean contains(DicomLocatorPath lpath, boolean check_long)
	{
		return containsOrNotEmpty(lpath, check_long, true);
	}

	/**
	 * return true if contains or not-empty, based on flag
	 * 
	 * @param lpath
	 * @param check_long
	 * @param contains
	 */
	private boolean containsOrNotEmpty(DicomLocatorPath lpath,
			boolean check_long, boolean contains)
	{
		// A null path counts as found.
		if (lpath == null)
		{
			s_log.warning("should not reach here");
			return true;
		}

		DicomAttrTag firsttag = lpath.getFirstAttrTag();
		// A magic tag may match at this level or in any nested item, so the trailing path is tried
		// here first, then the search recurses into each child with both the trailing path and the
		// full path.
		if (firsttag.isMagicTag())
		{
			DicomLocatorPath trailepath = lpath.getTrailingPath();
			if (trailepath == null)
				throw new DicomAssertion(
						"Invalid locator path, magic tag at tail", DicomException.DICOM_EXCEPTION_LOCATOR_PATH);

			if (containsOrNotEmpty(trailepath, check_long, contains))
				return true;

			/*
			 * "trailepath" may exist in the child datasets. "lpath" may exist
			 * in the child datasets
			 */
			for (@SuppressWarnings("unchecked")

			Tuple2<DicomAttrTag, DicomDataSet> tag_ds : getAllChildDataSets())
			{
				if (tag_ds.getElem2().containsOrNotEmpty(trailepath,
						check_long, contains))
					return true;
				if (tag_ds.getElem2().containsOrNotEmpty(lpath, check_long,
						contains))
					return true;
			}
			return false;
		}

		if (lpath.isSimpleTag())
		{
			return containsOrNotEmpty(firsttag, check_long, contains);
		}

		// firsttag is definitely a container type
		if (!contains(firsttag, check_long))
			return false;

		if (!firsttag.isContainerType())
			throw new DicomAssertion("Invalid locator path", DicomException.DICOM_EXCEPTION_LOCATOR_PATH_SQ);

		/* Step into to search in the the dataset */
		DicomAttrTag stag = firsttag.getStaticTag();
		DicomAttrValue attr = m_attrs.get(stag);
		// A static tag means item 1. Item -1 means any item matches.
		int itemnum = 1;
		if (!firsttag.isStaticTag())
		{
			itemnum = ((UserAttrTag) firsttag).getItemNum();
		}

		if (itemnum == UserAttrTag.WILD_CARD_NUM)
		{
			for (int iter = 1; iter <= attr.getNumItems(); iter++)
			{
				DicomDataSet ds = attr.getDataSet(iter);
				if (ds == null)
					continue;
				if (ds.containsOrNotEmpty(lpath.getTrailingPath(), check_long,
						contains))
					return true;
			}
			return false;
		}

		DicomDataSet ds = attr.getDataSet(itemnum);
		if (ds == null)
			return false;
		return ds.containsOrNotEmpty(lpath.getTrailingPath(), check_long,
				contains);
	}

	/**
	 * Implement the interface
	 */
	public boolean contains(DicomAttrTag tag, boolean check_long)
	{
		return containsOrNotEmpty(tag, check_long, true);
	}

	private boolean containsOrNotEmpty(DicomAttrTag tag, boolean check_long,
			boolean contains)
	{
		assertNotMagicTag(tag);
		DicomAttrValue value = null;
		DicomAttrTag stag = tag.getStaticTag();
		value = m_attrs.get(stag);

		// Looks up the static key first, then falls back to the exact tag as given.
		if (value == null)
		{
			if ((value = m_attrs.get(tag)) == null)
				return false;
		}

		if (check_long && value.isLongAttr())
		{
			return checkLongAttr(tag, value);
		}

		if (contains)
			return value.contains(tag);
		else
			// check not-empty case
			return value.notEmpty(tag);

	}

	/**
	 * Checks whether a long attribute may be accessed with the given tag.
	 * Throws a DicomRuntimeException for containers and unsupported access.
	 * 
	 * @param tag
	 * @param value
	 */
	public boolean checkLongAttr(DicomAttrTag tag, DicomAttrValue value)
	{
		if (value.isContainerType())
			throw new DicomRuntimeException(tag.toString(),
					DicomException.DICOM_EX_CT_ATTR_TOO_LONG);

		int dtype = value.getDataType();
		int item = 1;
		if (!tag.isStaticTag())
			item = ((UserAttrTag) tag).getItemNum();

		// Types 12, 21 and 27 allow only item 1 and report false for any other item. Types 13, 14,
		// 15 and 25 throw instead. Every other type throws.
		switch (dtype)
		{
		case DicomDt.LT:
		case DicomDt.ST:
		case DicomDt.UT:
			if (item == 1)
				return true;

			return false;
		case DicomDt.OB:
		case DicomDt.OF:
		case DicomDt.OW:
		case DicomDt.UN:
			if (item == 1)
				return true;

			throw new DicomRuntimeException(tag.toString(),
					DicomException.DICOM_EX_CT_ATTR_TOO_LONG);
		default:
			throw new DicomRuntimeException(tag.toString(),
					DicomException.DICOM_EX_CT_ATTR_TOO_LONG);
		}
	}

	/**
	 * Implement the interface
	 */
	public boolean notEmpty(DicomLocatorPath lpath, boolean check_long)
	{
		return containsOrNotEmpty(lpath, check_long, false);
	}

	/**
	 * Implement the interface
	 */
	public DicomAttrValue getAttrValue(DicomAttrTag tag, boolean check_long)
	{
		assertNotMagicTag(tag);
		DicomAttrValue value = null;
		// Only static tags, or a UserAttrTag with no field and item 1, are allowed, because
		// m_attrs is keyed by static tags.
		if (tag.isStaticTag())
		{
			value = m_attrs.get(tag);
		} else
		{
			UserAttrTag utag = (UserAttrTag) tag;
			if (utag.getField() == UserAttrTag.TAG_FIELD.NONE
					&& utag.getItemNum() == 1)
				value = m_attrs.get((utag.getStaticTag()));
			else
			{
				final DicomAttrTag tag_c = tag;
				s_log.finest(new Lazy<String>() {
					public String force()
					{
						return "attr tag <" + tag_c + "> type is <"
								+ tag_c.getClass().getCanonicalName() + ">";
					}
				});
				throw new DicomAssertion(
						"Invalid parameter, must use static tags",
						DicomException.DICOM_EXCEPTION_ASSERTION);
			}
		}

		if (value == null)
			return value;
		// If long attribute and checkLong is set, throw a
		// DicomRuntimeException.

		if (value.isLongAttr() && check_long)
		{
			throw new DicomRuntimeException(tag.toString(),
					DicomException.DICOM_EX_CT_ATTR_TOO_LONG);
		} else
		{
			return value;
		}

	}

	/**
	 * Implement the interface
	 */
	public String getAttrStringValue(DicomLocatorPath lpath,
			boolean single_item, boolean check_long)
	{
		DicomAttrValue ret = getAttrValue(lpath, single_item, check_long);
		if (ret == null)
			return null;
		else
		{
			DicomAttrTag tag = lpath.getTailAttrTag();
			return ret.getStringValue(tag, single_item);
		}
	}

	/**
	 * Gets all attribute values with locator path.
	 * 
	 * @param lpath
	 *            Locator path to the target attributes
	 * @param check_long
	 *            If value type is long attribute, true for throw a
	 *            DicomRuntimeException and false for return what is stored in
	 *            internal structure.
	 * @return Returns the labeled target values, null if the path is null
	 */
	public List<DicomLabeledValue> getAllAttrValues(DicomLocatorPath lpath,
			boolean check_long)
	{
		List<DicomLabeledValue> ret = getAllAttrValues(lpath, "", false,
				check_long);

		if (s_log.isLoggable(Level.FINEST))
		{
			if (ret == null || ret.size() == 0)
				s_log.finest("no attr values");
			else
			{
				for (DicomLabeledValue v : ret)
				{
					if (v.getAttrValue() != null)
						s_log.finest(new String("<" + v.getLabel() + ","
								+ v.getAttrValue().toString() + ">"));
					else
						s_log.finest(new String("<" + v.getLabel() + ","
								+ v.getAttrValue() + ">"));
				}
			}
		}
		return ret;
	}

	/**
	 * The internal recursive version.
	 * 
	 * @param locator_path
	 * @param lbl_prefix
	 * @param single_item
	 * @param check_long
	 */
	private List<DicomLabeledValue> getAllAttrValues(
			DicomLocatorPath locator_path, final String lbl_prefix,
			final boolean single_item, final boolean check_long)
	{
		if (locator_path == null)
		{
			return null;
		}

		List<DicomLabeledValue> ret = new ArrayList<DicomLabeledValue>();
		DicomAttrTag firsttag = locator_path.getFirstAttrTag();
		if (firsttag.isMagicTag())
		{
			DicomLocatorPath trailpath = locator_path.getTrailingPath();
			if (trailpath == null)
				throw new DicomAssertion(
						"Invalid locator path, magic tag at tail", DicomException.DICOM_EXCEPTION_LOCATOR_PATH);

			DicomAttrValue aval = null;
			int mag_lastpos = lbl_prefix.lastIndexOf(':');
			int magic_lastpos = lbl_prefix.lastIndexOf(":M");

			// When it is ":M", go deeper if necessary (matching trailepath)
			if (mag_lastpos != magic_lastpos
					|| (mag_lastpos == -1 && magic_lastpos == -1))
			{
				List<DicomLabeledValue> trailepath_rets = getAllAttrValues(
						trailpath, lbl_prefix + ":M", single_item, check_long);
				if (checkListNotEmpty(trailepath_rets))
					ret.addAll(trailepath_rets);

			}
			// "trailepath" may exist in the child datasets. "lpath" may exist
			// in the child datasets
			for (@SuppressWarnings("unchecked")
			Tuple2<DicomAttrTag, DicomDataSet> tag_ds : getAllChildDataSets())
			{
				List<DicomLabeledValue> trailepath_ret = tag_ds.getElem2()
						.getAllAttrValues(trailpath,
								lbl_prefix + ":M" + tag_ds.getElem1(),
								single_item, check_long);
				if (checkListNotEmpty(trailepath_ret))
					ret.addAll(trailepath_ret);

				List<DicomLabeledValue> lpath_ret = tag_ds.getElem2()
						.getAllAttrValues(locator_path,
								lbl_prefix + ":M" + tag_ds.getElem1(),
								single_item, check_long);
				if (checkListNotEmpty(lpath_ret))
					ret.addAll(lpath_ret);

			}
			return ret;

		}

		DicomAttrValue aval = null;
		DicomAttrTag stag = firsttag.getStaticTag();
		// The result is overwritten below; this call only enforces the magic tag and long
		// attribute checks and may throw.
		aval = getAttrValue(stag, check_long);

		boolean leaf_node = locator_path.isSimpleTag();

		if (!m_attrs.containsKey(stag))
		{
			return ret;
		}

		aval = m_attrs.get(stag);

		final DicomAttrValue aval2 = aval;
		s_log.finest(new Lazy<String>() {
			public String force()
			{
				return "attr value for tag " + firsttag + " of lpath "
						+ locator_path + " is  " + aval2;
			}
		});

		// A present key can map to a null value. For a leaf an empty value is still reported, so
		// the caller sees that the attribute exists.
		if (aval == null)
		{
			// add even if null value for simple tag and continue
			if (leaf_node)
			{
				ret.add(new DicomLabeledValue(lbl_prefix, new DicomAttrValue(
						stag)));
			}
			return ret;
		}

		if (check_long && aval.isLongAttr())
		{
			throw new DicomRuntimeException(firsttag.toString(),
					DicomException.DICOM_EX_CT_ATTR_TOO_LONG);
		}

		DicomLocatorPath tail_path = locator_path.getTrailingPath();
		// A leaf, or a path with no tail, returns the value itself with the current label.
		if (leaf_node || tail_path == null)
		{
			/* leaf reached */
			ret.add(new DicomLabeledValue(lbl_prefix, aval));
			return ret;
		}

		if (stag.isContainerType())
		{
			int item = 1;
			if (!firsttag.isStaticTag())
				item = ((UserAttrTag) firsttag).getItemNum();

			// -1 selects all items of the sequence
			if (item == UserAttrTag.WILD_CARD_NUM)
			{
				if (single_item)
					throw new DicomRuntimeException(
							"Invalid locator path, requires scalar locator path",
							DicomException.DICOM_EXCEPTION_NOT_SCALAR);
				final String lbl = lbl_prefix;
				final DicomLocatorPath lpath = tail_path;
				final DicomAttrValue aval3 = aval;
				s_log.finest(new Lazy<String>() {
					public String force()
					{
						return "total number entry at " + lbl + " is "
								+ aval3.getNumItems() + ". Tail path is "
								+ lpath;
					}
				});
				for (int i = 1; i <= aval.getNumItems(); i++)
				{
					DicomDataSet trailing_ds = aval.getDataSet(i);
					if (trailing_ds == null)
						continue;

					s_log.finest("Not-null dataset");
					List<DicomLabeledValue> trailing_ret = trailing_ds
							.getAllAttrValues(tail_path, lbl_prefix + ":"
									+ Integer.toString(i), single_item,
									check_long);
					if (checkListNotEmpty(trailing_ret))
						ret.addAll(trailing_ret);
				}
				return ret;
			} else
			{
				DicomDataSet trailing_ds = aval.getDataSet(item);
				if (trailing_ds == null)
					return ret;

				return trailing_ds.getAllAttrValues(tail_path, lbl_prefix + ":"
						+ Integer.toString(item), single_item, check_long);
			}
		}

		// Only container attributes can have a trailing path; reaching here means the locator path
		// has a non-container inner step.
		throw new DicomAssertion(
				"Incorrect code path, non-leaft part of alocator path is not SQ type",
				DicomException.DICOM_EXCEPTION_LOCATOR_PATH_SQ);
	}

	/**
	 * Gets attribute value with locator path.
	 * 
	 * @param lpath
	 *            Locator path to the target attributes
	 * 
	 * @param single_item
	 *            If true, the path must select a single item
	 * @param check_long
	 *            If true, throw a DicomRuntimeException for a long attribute
	 *            value.
	 * @return Returns the DicomAttrValue reference of the target attribute,
	 *         null for not found.
	 */
	public DicomAttrValue getAttrValue(DicomLocatorPath lpath,
			boolean single_item, boolean check_long)
	{
		// Uses only the first path and expects exactly one match; more than one result means the
		// path was not scalar.
		DicomLocatorPath lpath2 = lpath.toFirstPath();
		List<DicomLabeledValue> ret = getAllAttrValues(lpath2, "", single_item,
				check_long);
		if (ret == null || ret.isEmpty())
			return null;

		if (ret.size() != 1)
			throw new DicomAssertion("Invalid return value for scalar path",
					DicomException.DICOM_EXCEPTION_ASSERTION);

		return ret.get(0).getAttrValue();
	}

	/**
	 * Gets all string values that match the target locator path.
	 * 
	 * @param lpath
	 *            lpath to the target attributes
	 * @return Returns a string array that hold all the values that match the
	 *         request.
	 */
	public List<String> getAllAttrStringValues(DicomLocatorPath lpath)
	{
		// no label is needed
		List<DicomLabeledValue> ret = getAllAttrValues(lpath, "", false, false);
		if (ret == null)
			return null;

		ArrayList<String> rtn_list = new ArrayList<String>();
		DicomAttrTag tag = lpath.getTailAttrTag();
		for (DicomLabeledValue v : ret)
		{
			DicomAttrValue val = v.getAttrValue();
			if (val == null)
				rtn_list.add(null);
			else
			{
				rtn_list.addAll(val.getAllStringValues(tag));
			}
		}

		return rtn_list;
	}

	/**
	 * Implement the interface
	 */
	public long getAttrIntValue(DicomAttrTag tag)
	{
		DicomAttrValue aval = getAttrValue(tag, true);
		if (aval == null)
			throw new DicomRuntimeException("cannot find item <" + tag + ">",
					DicomException.DICOM_EXCEPTION_ITEM_NOT_FOUND);
		return aval.getIntValue(1);
	}

	/**
	 * Implement the interface
	 */
	public String getAttrStringValue(DicomAttrTag tag)
	{
		DicomAttrValue aval = getAttrValue(tag, true);
		if (aval == null)
		{
			return null;
		}

		return aval.getStringValue(1);
	}

	/**
	 * Implement the interface
	 */
	public double getAttrDoubleValue(DicomAttrTag tag)
	{
		DicomAttrValue aval = getAttrValue(tag, true);
		if (aval == null)
			throw new DicomRuntimeException("cannot find item <" + tag + ">",
					DicomException.DICOM_EXCEPTION_ITEM_NOT_FOUND);
		return aval.getDoubleValue(1);
	}

	/**
	 * Implement the interface
	 */
	public String[] getAttrStringArrayValue(DicomAttrTag tag)
	{
		DicomAttrValue aval = getAttrValue(tag, true);
		if (aval == null)
		{
			s_log.finer("tag does not exist, return null");
			return null;
		}
		return aval.getStringArrayValue();
	}

	/**
	 * Implement the interface
	 */
	public long[] getAttrIntArrayValue(DicomAttrTag tag)
	{
		DicomAttrValue aval = getAttrValue(tag, true);
		if (aval == null)
		{
			return null;
		}
		return aval.getIntArrayValue();

	}

	/**
	 * Implement the interface
	 */
	public double[] getAttrDoubleArrayValue(DicomAttrTag tag)
	{
		DicomAttrValue aval = getAttrValue(tag, true);
		if (aval == null)
			return null;

		return aval.getDoubleArrayValue();
	}

	/**
	 * @param sort
	 *            flag for sorting by order
	 * @return a set of attribute tags in the DICOM dataset.
	 */
	public Set<DicomAttrTag> getAllAttrTags(boolean sort)
	{

		// The unsorted result is the live key set of m_attrs, so changes to the dataset show
		// through it. The sorted result is a copy.
		Set<DicomAttrTag> tags = m_attrs.keySet();
		if (sort)
			return new TreeSet<DicomAttrTag>(tags);
		else
			return tags;
	}

	/**
	 * Implements the interface
	 */
	public long getAttrOffset(DicomAttrTag tag)
	{
		DicomAttrValue aval = getAttrValue(tag, false);
		if (aval == null)
			return -1;
		return aval.getByteOffset();
	}

	/**
	 * Implements the interface
	 */
	public long getAttrByteLength(DicomAttrTag tag)
	{
		DicomAttrValue aval = getAttrValue(tag, false);
		if (aval == null)
			return -1;
		return aval.getByteLength();
	}

	/**
	 * @return How many attributes are in the data set.
	 */
	public int size()
	{
		return this.m_attrs.size();
	}

	/**
	 * Add an attribute to the attribute hash tree. Values of an attribute
	 * already present are merged into the existing value.
	 * 
	 * @param v
	 *            an attribute value to be added into the DicomDataSet
	 * @return false if the tag is not referenced by the detail tag list
	 * @throws DicomException
	 *             if it fails to add the new attribute into the DicomDataSet.
	 */
	public boolean add(DicomAttrValue v) throws DicomException
	{
		/*
		 * For a private attribute, check its private definer tag: if the
		 * definer is already present, compare the definer names, otherwise
		 * add the definer with its private definer name.
		 */
		DicomAttrTag tag = v.getAttrTag();
		if (tag == null)
			throw new DicomAssertion(
					"wrong code path, try to add an anonymous attribute value",
					DicomException.DICOM_EXCEPTION_ASSERTION);

		if (!m_dtl.references(tag))
			return false;

		final DicomAttrTag stag = tag.getStaticTag();

		// For a private attribute other than a definer or group length, its definer is added on
		// first use, or compared with the stored definer name. A mismatch is logged only and does
		// not block the add.
		if (!stag.isStandardAttr() && !stag.isPrvAttrDefinerTag()
				&& !stag.isGroupLengthAttr())
		{
			final String definer = stag.getDefinerName();
			final DicomAttrTag definer_tag = stag.getPrivateDefinerTag();

			s_log.finest(new Lazy<String>() {
				public String force()
				{
					return "prv tag <" + stag + "> definer name <" + definer
							+ "> prv definer tag <" + definer_tag + ">";
				}
			});

			if (definer_tag != null)
			{
				if (m_attrs.containsKey(definer_tag))
				{
					String str_value = null;
					try
					{
						str_value = getAttrStringValue(definer_tag);
					} catch (Throwable t)
					{
						s_log.warning("Missing or invalid private attribute definer");
					}

					if ((str_value != null && !str_value.equals(definer))
							|| (str_value == null && definer != null))
						s_log.warning("Mismatching private definer names");

				} else
				{
					// add the new private definer
					DicomAttrValue definer_tag_value = new DicomAttrValue(
							definer_tag);
					definer_tag_value.addChild(definer);
					// This recursive add goes through the same m_dtl check, so a definer tag the
					// list does not reference is silently not stored.
					add(definer_tag_value);
				}

			} // new definer tag is not null
		} // not standard attribute

		checkAttr(stag, v);

		// A second value for the same static tag is merged into the first rather than replacing
		// it; use addUnique to replace.
		if (m_attrs.containsKey(stag))
		{
			DicomAttrValue v2 = m_attrs.get(stag);
			v2.mergeAttrValues(v);
		} else
			m_attrs.put(stag, v);

		return true;
	}

	/**
	 * Implement the interface
	 */
	public boolean addUnique(DicomAttrValue v, boolean overwrite)
	{
		DicomAttrTag tag = v.getAttrTag();
		if (tag == null)
			throw new DicomAssertion(
					"wrong code path, null attribute tag",
					DicomException.DICOM_EXCEPTION_ASSERTION);

		DicomAttrTag stag = tag.getStaticTag();

		// The existing value is kept unless overwrite is true.
		if (m_attrs.containsKey(stag) && !overwrite)
		{
			return false;
		}

		// Removing first and then putting replaces the stored value outright, with no merge.
		remove(stag);
		m_attrs.put(stag, v);

		return true;
	}

	/**
	 * Note: expect override in sub-class
	 * 
	 * @param tag
	 * @param attr_val
	 */
	protected void checkAttr(DicomAttrTag tag, DicomAttrValue attr_val)
	{
	}

	/**
	 * Implement the interface
	 */
	public boolean remove(DicomAttrTag tag)
	{
		DicomAttrTag key = tag.getStaticTag();
		if (m_attrs.containsKey(key))
		{
			m_attrs.remove(key);
			return true;
		}

		return false;
	}

	/**
	 * Implement the interface
	 */
	public boolean[] remove(List tags)
	{
		boolean[] ret = new boolean[tags.size()];
		int i = 0;
		Iterator iter = tags.iterator();
		while (iter.hasNext())
		{
			DicomAttrTag tag = (DicomAttrTag) iter.next();
			ret[i++] = remove(tag);
		}

		return ret;
	}

	/**
	 * Removes all the attributes from the list.
	 */
	public void removeAllAttr()
	{
		m_attrs.clear();
	}

	/**
	 * write children elem into parent node.
	 * 
	 * @param document
	 *            document handler
	 * @param elem
	 *            parent node
	 * @throws DicomException
	 */
	public void write(DicomMetadataDocument document, Element elem)
			throws DicomException
	{
		// Iterate over all attributes.
		Set<DicomAttrTag> tags = getAllAttrTags(true);

		for (DicomAttrTag tag : tags)
		{
			if (m_dtl.references(tag.getStaticTag()))
			{
				// The container tag and scope must be set before the value writes its own items,
				// so nested items write under this dataset.
				if(tag.isContainerType() || tag.getStaticTag().equals(DicomAttrTag.PIXEL_DATA))
				{
					s_log.finest("found container tag, create new scope");
					m_sq_tag = tag;
					document.setCurScope(this);
				}
				getAttrValue(tag, false).write(document, elem);
			} else
			{
				final DicomAttrTag tag2 = tag;
				s_log.finest(new Lazy<String>() {
					public String force()
					{
						return "Skip writing tag:  " + tag2;
					}
				});
			}
		}

	}

	/**
	 * 
	 * @return A set of the attribute tags that failed the VM check.
	 */
	public SortedSet<DicomAttrTag> validateVM()
	{
		SortedSet<DicomAttrTag> failset = new TreeSet<DicomAttrTag>();
		for (DicomAttrTag tag : m_attrs.keySet())
		{
			DicomAttrValue v = m_attrs.get(tag);
			if (!v.validateVM())
				failset.add(tag);
		}

		return failset;
	}

	/**
	 * Implement the interface
	 */
	public long parse(DicomInputStream dis, long start_offset,
			long bytes_to_parse, DicomAttrTag attr_tag) throws DicomException
	{
		long ret = -1;
		try
		{
			dis.seek(start_offset);

			// The effective stop tag is the smaller of the group's stop tag and the caller's
			// attr_tag; either may be null, and when both are null parsing runs until
			// bytes_to_parse is consumed or the stream ends.
			DicomAttrTag attr_stop_tag = m_dtl.getStopTag();

			// get the smaller tag
			if (attr_tag!=null && (attr_stop_tag==null || attr_tag.compareTo(attr_stop_tag) <= 0))
			{
				attr_stop_tag = attr_tag;
			}

			long position;
			while (true)
			{
				position = dis.getFilePointer();
				// A negative bytes_to_parse means no length limit, so only a stop tag or end of
				// stream ends the loop.
				if (bytes_to_parse >= 0
						&& position - start_offset >= bytes_to_parse)
				{
					final long length_parsed = position - start_offset;
					s_log.finest(new Lazy<String>() {
						public String force()
						{
							return " read dataset done at length <"
									+ length_parsed + ">";
						}
					});
					break;
				}

				// The scope is set before every tag is created so tag creation can use the current
				// sequence context.
				dis.setCurScope(this);

				DicomAttrTag cur_tag = DicomAttrTagFactory.createDicomAttrTag(dis);

				if (attr_stop_tag != null
						&& cur_tag.compareTo(attr_stop_tag) >= 0)
				{
					final DicomAttrTag cur_tag_c = cur_tag;
					s_log.finest(new Lazy<String>() {
						public String force()
						{
							return "Stopped at tag <" + cur_tag_c + ">";
						}
					});
					// Rewinds to the start of the stop tag so the next reader sees that tag again;
					// the returned length excludes it.
					dis.seek(position);
					break;
				}

				// Sequences and pixel data both open a nested scope; m_sq_tag records the
				// container so child datasets can derive their tag list through
				// initDefaultTagList. A tag unknown to the dictionary (UN) may be a sequence by
				// its explicit VR.
				if(cur_tag.isContainerType() || cur_tag.getDataType() == DicomDt.UN
						|| cur_tag.getStaticTag().equals(DicomAttrTag.PIXEL_DATA))
				{
					s_log.finest("found container tag, create new scope");
					m_sq_tag = cur_tag;
					dis.setCurScope(this);
				}
				DicomAttrValue aval = null;
				
				// attributes not referenced by m_dtl are read past but not kept
				if(!m_dtl.references(cur_tag))
				{
					aval = new DicomAttrValue(cur_tag, dis, true);
				}
				else
				{
					aval = new DicomAttrValue(cur_tag, dis, false);
					add(aval);
				}

			} // end of while

		} catch (EOFException e)
		{
		} catch (IOException e)
		{
			s_log.log(Level.SEVERE, "IO read error", e);
			throw new DicomException("File meta header parse failed", e,
					DicomException.DICOM_EXCEPTION_IO_READ);
		} catch (DicomException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof EOFException)
			{
			} else
				throw e;
		}

		try
		{
			// Returns the bytes consumed from start_offset, for example 1200 when the pointer
			// moved from 100 to 1300.
			ret = dis.getFilePointer() - start_offset;
		} catch (IOException e)
		{
			throw new DicomException("Cannot get the current position", e,
					DicomException.DICOM_EXCEPTION_IO_READ);
		}

		final long ret_c = ret;
		s_log.finest(new Lazy<String>() {
			public String force()
			{
				return "parsed <" + ret_c + "> bytes of message stream>";
			}
		});

		return ret;
	}

	/**
	 * print position information. !!!for debug purpose only!!!
	 */
	public void printPosition()
	{
		s_log.finest("position unknown, in dataset");
	}

	/**
	 * @param dos
	 *            output stream on which to write the attributes
	 * @throws DicomException
	 */
	public long write(DicomOutputStream dos, final DicomAttrTag start_at,
			final DicomAttrTag stop_at) throws DicomException
	{
		long startPos;

		Set<DicomAttrTag> keys = getAllAttrTags(true);
		Iterator<DicomAttrTag> iter = keys.iterator();
		DicomAttrValue aval;
		s_log.finest(new Lazy<String>() {
			public String force()
			{
				return "To write message stream from " + start_at + " to "
						+ stop_at;
			}
		});
		long ret = -1;

		try
		{
			startPos = dos.getFilePointer();
			while (iter.hasNext())
			{
				DicomAttrTag key = iter.next();

				// Keys are sorted, so start_at is inclusive and stop_at is exclusive. The loop
				// stops at the first key at or past stop_at.
				if (start_at != null && key.compareTo(start_at) < 0)
					continue;

				if (stop_at != null && key.compareTo(stop_at) >= 0)
					break;

				aval = getAttrValue(key, false);

				// write self as a parent
				dos.setCurScope(this);

				aval.write(dos);
				final DicomAttrTag key2 = key;
				s_log.finest(new Lazy<String>() {
					public String force()
					{
						return " wrote attr <" + key2 + ">";
					}
				});
				printPosition();
			}
			// Returns the number of bytes written by this call.
			ret = dos.getFilePointer() - startPos;

		} catch (IOException e)
		{
			s_log.log(Level.SEVERE, "IO write error", e);
			throw new DicomException("Write to DicomOutputStream failed", e,
					DicomException.DICOM_EXCEPTION_IO_WRITE_FAILURE);
		}
		return ret;

	}

	/**
	 * Get a list of all nested datasets
	 * 
	 * @return list of nested datasets
	 */
	private List<Tuple2<DicomAttrTag, DicomDataSet>> getAllChildDataSets()
	{
		List<Tuple2<DicomAttrTag, DicomDataSet>> ret = new ArrayList<Tuple2<DicomAttrTag, DicomDataSet>>();
		for (DicomAttrTag tag : m_attrs.keySet())
		{
			DicomAttrValue aval = getAttrValue(tag, false);
			// Each item of each container is returned with a UserAttrTag carrying its 1-based item
			// number. An item with no dataset is left out, as the callers search in each dataset.
			if (aval == null || !tag.isContainerType())
				continue;
			for (int i = 1; i <= aval
					.getNumItems(); i++)
			{
				DicomDataSet ds = aval.getDataSet(i);
				if (ds == null)
					continue;
				UserAttrTag usertag = new UserAttrTag(tag);
				usertag.setItemNum(i);
				ret.add(new Tuple2<DicomAttrTag, DicomDataSet>(usertag, ds));
			}
		}
		return ret;
	}

	private void assertNotMagicTag(DicomAttrTag tag)
	{
		if (tag.isMagicTag())
			throw new DicomAssertion("Invalid code path, found magic tag.",
					DicomException.DICOM_EXCEPTION_ASSERTION);
	}

	@SuppressWarnings("unchecked")
	private boolean checkListNotEmpty(@SuppressWarnings("rawtypes") List trailepath_rets)
	{
		return (trailepath_rets != null && trailepath_rets.size() > 0);
	}

}
