/*
 * Anonymizes a DICOM object by walking each data set's tags against a locator-path rule group read
 * from a named anonymity document, and falls back to three global actions for tags that no
 * individual rule covers. makeAnonymous runs two timed phases. First allRuleAction walks the tree,
 * recursing into sequence items through child rule groups, and either checks each matched action
 * or queues it in m_actions. Then, unless only checking, the queued actions run in order.
 * globalRuleAction picks one of the undefined-standard, undefined-private or private actions,
 * using the tag's kind and the private state inherited from enclosing sequences. The queue and
 * timer fields are instance state, so calls that overlap on one instance would share them.
 */
package oracle.ord.dicom.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrAction;
import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomAnonDoc;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.dicom.util.Tuple3;

public class DicomAnonymousCore
{
   private static LazyLogger s_logger = new LazyLogger(
      Logger.getLogger("oracle.ord.dicom.engine.DicomAnonymousCore"));
   private static final int ASSERT_CODE = DicomException.DICOM_EXCEPTION_ANONYMOUS;
   /**
    * Initial capacity of the action queue, not a limit; the list grows past it.
    */
   private static final int MIN_SIZE = 100;
   /**
    * Global fallback actions read from the anonymity document. A null one switches its branch off
    * in globalRuleAction, and with all three null there are no global rules at all.
    */
   private DicomAttrAction m_undef_std_action = null;
   private DicomAttrAction m_prv_action = null;
   private DicomAttrAction m_undef_prv_action = null;
   /**
    * Root rule group; the child groups for sequence items come from getChildGroup during the walk.
    */
   private DicomLocatorPathGroup m_attr_lpg = null;
   /**
    * Actions collected by the walk when not only checking, as (data set, tag, action) triples,
    * which makeAnonymous runs in insertion order.
    */
   private ArrayList<Tuple3<DicomDataSet, DicomAttrTag, DicomAttrAction>> m_actions =
      new ArrayList<Tuple3<DicomDataSet, DicomAttrTag, DicomAttrAction>>();
   /**
    * Start of the current timed phase in milliseconds; m_time adds up the time between startTimer
    * and stopTimer until resetTimer zeroes it.
    */
   private long m_t1 = 0L;
   private long m_time = 0L;
   
   /**
    * Reads the rule group and the three global actions from the anonymity document that the
    * current context holds under docName.
    */
   public DicomAnonymousCore(String docName)
   {
      DicomAnonDoc antmp = DicomContext.getContext().getAnonDocument(docName);
      m_attr_lpg = antmp.getAttrRules();
      m_undef_std_action = antmp.getAnonAction(11);
      m_undef_prv_action = antmp.getAnonAction(DicomAnonDoc.RULE_UNDEF_PRV);
      m_prv_action = antmp.getAnonAction(DicomAnonDoc.RULE_PRIVATE);
      // The field initializer's list is replaced here, so the pre-sized list is the one used; the
      // queue is shared across calls and is cleared at the start of each call and after actions
      // run.
      m_actions = new ArrayList<Tuple3<DicomDataSet, DicomAttrTag, DicomAttrAction>>(MIN_SIZE);
   }

   /**
    * Returns the result of the checking walk: in check mode it is false as soon as a check fails.
    * When checkOnly is false the walk only queues or performs actions and never sets a failing
    * result, so it returns true. Clearing first drops anything left behind by an earlier call that
    * threw in mid-walk.
    */
   public boolean makeAnonymous(DicomObj source, boolean checkOnly) throws DicomException
   {
      assert m_attr_lpg != null;
      m_actions.clear();
        
      // Each phase is timed on its own; resetting before each one makes reportTime print only that
      // phase's milliseconds.
      resetTimer();
      startTimer();
      boolean rtn = allRuleAction(source, m_attr_lpg, false, checkOnly);
      stopTimer();
      reportTime("checking");
        
      resetTimer();
      startTimer();
      // Queued actions run only after the whole walk has ended, so no queued action changes a data
      // set while its tags are still being iterated.
      if(!checkOnly)
      {
         final int size = m_actions.size();
         s_logger.finest(new Lazy<String>()
         {
            public String force() { return "Taking actions on " + size + " tags"; }
         });
         
         /* Take actions */
         for(Tuple3<DicomDataSet, DicomAttrTag, DicomAttrAction> tp3 : m_actions)
         {
            final DicomDataSet ds = tp3.getElem1();
            final DicomAttrTag tag = tp3.getElem2();
            final DicomAttrAction action = tp3.getElem3();
            action.performAction(ds, tag);

            s_logger.finest(new Lazy<String>()
            {
               public String force() { return action + " action on tag: " + tag; }
            });
         }

         m_actions.clear();
      }
      stopTimer();
      reportTime("action");
        
      return rtn;
   }
   
   /**
    * Walks one data set against a rule group. isPrvGroup becomes true once the walk enters an item
    * of a non-standard sequence, and global rules then treat even standard tags as private. In
    * check mode the result is that of the last check made, and the walk stops at the first false.
    * A null data set counts as passing.
    */
   private boolean allRuleAction(DicomDataSet source, final DicomLocatorPathGroup lpg,
                                 boolean isPrvGroup, boolean checkOnly) throws DicomException
   {
      if(source == null) // No need to go further
         return true;
        
      boolean rtn = true;
        
      // With no individual rules at this level, every tag of the data set goes through the global
      // rules instead.
      if(lpg.isEmpty())
      {
         s_logger.finest("There is no individual rules for the current lpg");
         rtn = globalRuleAction(source, isPrvGroup, checkOnly);
         return rtn;
      }

      s_logger.finest(new Lazy<String>()
      {
         public String force() { return "Applying the individual rules on lpg: " + lpg; }
      });

      Iterator<DicomAttrTag> itr = source.getAllAttrTags(true).iterator();
      while(itr.hasNext())
      {
         DicomAttrTag tagtmp = itr.next();
         final DicomAttrTag tag = tagtmp;
            
         // A tag is handled as a leaf unless it is a defined sequence whose static tag this group
         // references. An unreferenced sequence is therefore matched as a whole by fetchPath, or
         // else passed to the global rules, which may still descend into its items.
         if(!tag.isContainerType() || !tag.isDefined() ||
            !lpg.references(tagtmp.getStaticTag()))
         {
            // fetchPath finds the individual rule for this tag. With none, the global rules handle
            // the tag if any are set; with neither, the tag is left as it is and rtn does not
            // change.
            final DicomLocatorPath lp = lpg.fetchPath(tag);            
            if(lp != null)
            {
               final DicomAttrAction action = lp.getAction();
               assert action != null;
               s_logger.finest(new Lazy<String>()
               {
                  public String force() { return "tag " + tag + " found in the lpg, taking action:"
                  + action.getActionType(); }
               });

               // In check mode the action only checks the tag; otherwise it is queued and rtn
               // keeps its value.
               if(checkOnly)
                  rtn = action.checkAction(source, tag);
               else
                  m_actions.add(
                     new Tuple3<DicomDataSet, DicomAttrTag, DicomAttrAction>(
                        source, tag, action));

               final boolean rtn_final = rtn;
               s_logger.finest(new Lazy<String>()
               {
                  public String force() { return "After action, rtn is: " + rtn_final; }
               });
            }
            else if(this.hasGlobalRules())
            {
               s_logger.finest(new Lazy<String>()
               {
                  public String force() { return
                    "There is no individual rule for tag " + tag + ", applying the global rules";
                  }
               });
               rtn = this.globalRuleAction(source, tag, isPrvGroup, checkOnly);
            }
         }
         else // is a container (SQ type of tag), so need to check every item
         {
            s_logger.finest(new Lazy<String>()
            {
               public String force() { return "Sequence tag " + tag + ", referenced by the lpg"; }
            });

            DicomAttrValue attr;
            attr = source.getAttrValue(tag, false);

            // One UserAttrTag is reused for every item; setItemNum changes it in place before each
            // child-group lookup.
            UserAttrTag utag = new UserAttrTag(tag);
            
            // Item numbers are 1-based: a sequence with 3 items is walked as items 1, 2 and 3.
            for(int i=1; i<=attr.getNumItems(); i++)
            {
               final int final_i = i;
               s_logger.finest(new Lazy<String>()
               {
                  public String force() { return "checking on item " + final_i + " for tag " + tag +
                                                                         " with " + attr.getNumItems() + " items";
                  }
               });

               utag.setItemNum(i);
               DicomLocatorPathGroup childlpg = lpg.getChildGroup(utag);
               // When the child group covers the whole item, the item itself is the rule's target.
               // Its path is fetched with the item-numbered tag, and the action works on the item
               // instead of its tags. Unlike tag actions, this one runs at once rather than being
               // queued.
               if(childlpg.coversAll())
               {
                  s_logger.finest("coverall, take action on the item");
                        
                  // Perform the action on the item directly
                  final DicomLocatorPath lp = lpg.fetchPath(utag);
                  assert lp != null;
                  final DicomAttrAction action = lp.getAction();
                  if(checkOnly)
                     rtn = action.checkAction(attr, i);
                  else
                     action.performAction(attr, i);
               }
               else
               {
                  s_logger.finest("getting into dataset for this item");
                     
                  // Otherwise the item's own data set is walked with the child group. The private
                  // flag turns true under a non-standard sequence and, once true, stays true at
                  // every deeper level.
                  DicomDataSet item = attr.getDataSet(i);

                  // Recurse on the item
                  rtn = allRuleAction(item, childlpg,
                                      isPrvGroup || !tag.isStandardAttr(), checkOnly);
               }

               // This break only leaves the item loop; the check below then stops the tag loop as
               // well.
               if(!rtn && checkOnly)
                  break;
            }
         }
            
         if(!rtn && checkOnly)
         {
            s_logger.finest(new Lazy<String>()
            {
               public String force() { return
                 "Returning because the rtn is false for tag: " + tag;
               }
            });
                
            break;
         }
      }
        
      return rtn;
   }
    
   /**
    * Applies the global rules to every tag of a data set and stops at the first failed check in
    * check mode. It returns true at once when there are no global rules.
    */
   private boolean globalRuleAction(DicomDataSet source, boolean isPrvGroup,
                                             boolean checkOnly) throws DicomException
   {
      if(source == null)
         return true;
        
      if(!hasGlobalRules())
         return true;

      s_logger.finest("Applying the global rules on a dataset");

      boolean rtn = true;
        
      Iterator<DicomAttrTag> itr = source.getAllAttrTags(true).iterator();
      while(itr.hasNext())
      {
         DicomAttrTag tag = itr.next();
            
         rtn = globalRuleAction(source, tag, isPrvGroup, checkOnly);
            
         if(!rtn && checkOnly)
            break;
      }
      
      return rtn;
   }
    
   /**
    * Chooses one global action per tag, and the first branch that matches wins. Example: an
    * undefined private tag with no undefined-private action but with a private action set falls
    * through to the third branch and gets the private action. A defined standard tag that is not a
    * sequence matches nothing, is left alone and returns true.
    */
   private boolean globalRuleAction(DicomDataSet source, final DicomAttrTag tag,
                                    boolean isPrvGroup, boolean checkOnly) throws DicomException
   {
      if(source == null)
         return true;
        
      if(!hasGlobalRules())
         return true;
        
      // The private creator tag is not de-identified
      if(tag.isPrivateDefinerTag())
         return true;
        
      boolean rtn = true;
        
      assert tag != null;
      s_logger.finest(new Lazy<String>()
      {
         public String force() { return "Applying the global rules on tag: " + tag; }
      });
            
      // Inside a private sequence, even standard tags count as non-standard.
      boolean isStd = false;
      if(tag.isStandardAttr() && !isPrvGroup)
         isStd = true;
        
      boolean isUndef = false;
      if(!tag.isDefined())
         isUndef = true;
        
      if(isStd && isUndef && m_undef_std_action != null)
      {
         if(checkOnly)
            rtn = m_undef_std_action.checkAction(source, tag);
         else
            m_actions.add(
               new Tuple3<DicomDataSet, DicomAttrTag, DicomAttrAction>(
                 source, tag, m_undef_std_action));
      }
      else if(!isStd && isUndef && m_undef_prv_action != null) // Private group
      {
         if(checkOnly)
            rtn = m_undef_prv_action.checkAction(source, tag);
         else
            m_actions.add(
               new Tuple3<DicomDataSet, DicomAttrTag, DicomAttrAction>(
                  source, tag, m_undef_prv_action));
      }
      else if(!isStd && m_prv_action != null)
      {
         if(checkOnly)
            rtn = m_prv_action.checkAction(source, tag);
         else
            m_actions.add(
               new Tuple3<DicomDataSet, DicomAttrTag, DicomAttrAction>(
                  source, tag, m_prv_action));
      }
      else if(tag.isContainerType())
      {
         // Reached only for sequences that no action matched. Their items are walked with the
         // global rules alone, so individual rules play no part below this point.
         DicomAttrValue attr;
         attr = source.getAttrValue(tag, false);

         for(int i=0; i<attr.getNumItems(); i++)
         {
            DicomDataSet item = attr.getDataSet(i+1);

            // For a standard tag !isStd equals isPrvGroup, so the current private state passes down
            // unchanged; for a private tag an earlier branch matches first if m_prv_action is set.
            rtn = globalRuleAction(item, !isStd, checkOnly);
            if(!rtn && checkOnly)
               break;
         }
      }
      
      return rtn;
   }
    
   /**
    * True if any of the three global actions is set; both walkers use it to skip global work
    * entirely.
    */
   private boolean hasGlobalRules()
   {
      return m_undef_std_action != null || m_undef_prv_action != null ||
         m_prv_action != null;
   }

   private void startTimer() { m_t1 = System.currentTimeMillis(); }

   private void stopTimer() { m_time += System.currentTimeMillis() - m_t1; }

   private void resetTimer() { m_time = 0; }

   /**
    * Prints the accumulated phase time to standard output, not to the logger.
    */
   private void reportTime(String who)
   {
      System.out.println("The time for " + who + " is " + m_time + " ms");
   }
}
