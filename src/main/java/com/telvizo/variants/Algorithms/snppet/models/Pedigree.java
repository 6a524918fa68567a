/*
 * Loads a family tree from a comma-separated file, links its members by id, and orders them into a
 * chain by generation. readPedigreeFile makes one PedigreeMember per data line and records the
 * single root. connectPedigree must run after it, because it resolves mother, father and child
 * references by matching ids across the member list. orderPedigree walks those links breadth-first
 * from the root and gives each member a generation level: parents one level up, children one level
 * down. It then moves the root flag to a lowest-level member and links every member into a doubly
 * linked predecessor/successor chain.
 */
package com.telvizo.variants.Algorithms.snppet.models;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class Pedigree {
  /**
   * The header and each data line must split into exactly five fields. Indices 0 to 3 are read,
   * and index 4 is checked to be an integer but is never stored.
   */
  public static final int NUM_HEADER_FIELDS = 5;
  public static final int MEMBER_INDEX = 0;
  public static final int MOTHER_INDEX = 1;
  public static final int FATHER_INDEX = 2;
  public static final int ROOT_INDEX = 3;
  public static final int FIXED_HYPOTHESIS_INDEX = 4;
  public static final int ROOT_GENERATION = 0;
  public static final String COMMA = ",";

  /**
   * Set by the constructor and not read anywhere else in this class.
   */
  Integer chromosome;
  Integer position;
  List<PedigreeMember> pedigreeMembers;
  PedigreeMember rootMember;
  
  public Pedigree(Integer chromosome, Integer position) {
    super();
    this.chromosome = chromosome;
    this.position = position;
    pedigreeMembers = new ArrayList<PedigreeMember>();
  }

  /**
   * file structure should be memberId, motherId, fatherId, isRoot and a fifth
   * integer field that is checked but not used
   * 
   * @param pedigreeFile
   * @throws InterruptedException
   */
  public void readPedigreeFile(String pedigreeFile) throws InterruptedException {

    BufferedReader br = null;
    try {

      String currentLine;

      br = new BufferedReader(new FileReader(pedigreeFile));
      String header = br.readLine();
      if (header == null) {
        // All format errors are reported as InterruptedException, which is the exception the
        // method declares.
        throw new InterruptedException("Pedigree .csv file has no header line");
      }
      // String.split drops trailing empty fields, so a line such as "1,2,3,4," gives four fields
      // and is rejected.
      if (header.split(COMMA).length != NUM_HEADER_FIELDS) {
        throw new InterruptedException("Pedigree .csv file header line is corrupt.");
      }
      PedigreeMember pedigreeMember = null;
      Boolean rootMemberSeen = false;
      // An IOException, such as a missing file, is printed and swallowed by the catch below, which
      // leaves the member list empty without reaching the caller.
      while ((currentLine = br.readLine()) != null) {
        String[] pedigreeLineFields = currentLine.split(COMMA);
        if (pedigreeLineFields.length != NUM_HEADER_FIELDS) {
          throw new InterruptedException("Pedigree .csv file data line is corrupt.");
        }
        Integer memberId = 0;
        Integer motherId = 0;
        Integer fatherId = 0;
        Integer isRoot = 0;
        Integer fieldIdx = 0;
        while (fieldIdx < NUM_HEADER_FIELDS) {
          // isInteger relies on Integer.parseInt, so padded values such as " 2" fail and reject
          // the line.
          if (!isInteger(pedigreeLineFields[fieldIdx])) {
            throw new InterruptedException("Pedigree .csv file data line is corrupt.");
          }
          Integer pedigreeFieldValue = Integer.valueOf(pedigreeLineFields[fieldIdx]);
          switch (fieldIdx) {
            case MEMBER_INDEX:
              memberId = pedigreeFieldValue;
              break;
            case MOTHER_INDEX:
              motherId = pedigreeFieldValue;
              break;
            case FATHER_INDEX:
              fatherId = pedigreeFieldValue;
              break;
            case ROOT_INDEX:
              isRoot = pedigreeFieldValue;
              break;
            default:
              break;
          }
          fieldIdx++;
        }
        pedigreeMember = new PedigreeMember();
        pedigreeMember.setChildren(new ArrayList<IPedigreeMember>());
        pedigreeMember.setMemberId(memberId);
        pedigreeMember.setMotherId(motherId);
        pedigreeMember.setFatherId(fatherId);
        // Any non-zero root field marks the root, and a second marked line throws.
        if (isRoot.intValue() == 0) {
          pedigreeMember.setRoot(false);
        } else {
          if (rootMemberSeen) {
            throw new InterruptedException("Pedigree can only have one root member");
          }
          pedigreeMember.setRoot(true);
          rootMember = pedigreeMember;
          rootMemberSeen = true;
        }
        // Members are kept in file order, and duplicate member ids are not rejected.
        pedigreeMembers.add(pedigreeMember);

      }
      br.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Compares every ordered pair of members, so the cost is quadratic. Each call appends to the
   * children lists again, so calling it twice adds every child twice.
   */
  public void connectPedigree() {
    for (PedigreeMember pedigreeMember1 : pedigreeMembers) {
      for (PedigreeMember pedigreeMember2 : pedigreeMembers) {
        if (pedigreeMember1.equals(pedigreeMember2)) {
          continue;
        }
        // A parent id that matches no member id, such as 0 when no member has id 0, leaves that
        // parent reference null.
        if (pedigreeMember1.getMotherId().equals(pedigreeMember2.getMemberId())) {
          pedigreeMember1.setMother(pedigreeMember2);
        }
        if (pedigreeMember1.getFatherId().equals(pedigreeMember2.getMemberId())) {
          pedigreeMember1.setFather(pedigreeMember2);
        }
        // A member is added as a child of member1 when it names member1 as either parent. This
        // relies on the empty children list created in readPedigreeFile.
        if (pedigreeMember2.getFatherId().equals(pedigreeMember1.getMemberId()) 
            || pedigreeMember2.getMotherId().equals(pedigreeMember1.getMemberId())) {
          List<IPedigreeMember> children = pedigreeMember1.getChildren();
          children.add(pedigreeMember2);
          pedigreeMember1.setChildren(children);
        }
      }
    }
  }

  private void orderPedigree() throws InterruptedException {
    Queue<IPedigreeMember> workingQueue = new LinkedList<IPedigreeMember>();
    Queue<IPedigreeMember> orderedQueue = new LinkedList<IPedigreeMember>();
    if (rootMember != null) {
      workingQueue.add(rootMember);
      // Levels are relative to the root: the root's child is at -1, a grandchild at -2, and the
      // root's parent at +1.
      rootMember.setGenerationLevel(ROOT_GENERATION);
      while (!workingQueue.isEmpty()) {
        PedigreeMember workingMember = (PedigreeMember) workingQueue.remove();
        if (workingMember != null) {
          orderedQueue.add(workingMember);
        } else {
          continue;
        }
        // Only throws when the member is null.
        checkMemberAlleles(workingMember);

        for (IPedigreeMember child : workingMember.getChildren()) {
          // Checking both queues keeps each member from being queued more than once and keeps its
          // first level. Each contains call is a linear scan.
          if (!orderedQueue.contains(child) && !workingQueue.contains(child)) {
            workingQueue.add(child);
            child.setGenerationLevel(workingMember.getGenerationLevel() - 1);
          }
        }
        IPedigreeMember memberFather = workingMember.getFather();
        IPedigreeMember memberMother = workingMember.getMother();
        // A member with exactly one linked parent stops the ordering with an exception.
        if ((memberFather != null && memberMother == null) || (memberFather == null && memberMother != null)) {
          throw new InterruptedException("Either both parents must be typed in the pediree tree or null.");
        }

        if (memberMother != null) {
          // Queues the siblings reached through each parent and places them one level below that
          // parent.
          for (IPedigreeMember child : memberMother.getChildren()) {
            if (!orderedQueue.contains(child) && !workingQueue.contains(child)) {
              workingQueue.add(child);
              child.setGenerationLevel(memberMother.getGenerationLevel() - 1);
            }
          }
        }
        if (memberFather != null) {
          for (IPedigreeMember child : memberFather.getChildren()) {
            if (!orderedQueue.contains(child) && !workingQueue.contains(child)) {
              workingQueue.add(child);
              child.setGenerationLevel(memberFather.getGenerationLevel() - 1);
            }
          }
        }
        // Parents are queued after the siblings and placed one level above the current member.
        if (memberMother != null && !orderedQueue.contains(memberMother) && !workingQueue.contains(memberMother)) {
          workingQueue.add(memberMother);
          memberMother.setGenerationLevel(workingMember.getGenerationLevel() + 1);
        }
        if (memberFather != null && !orderedQueue.contains(memberFather) && !workingQueue.contains(memberFather)) {
          workingQueue.add(memberFather);
          memberFather.setGenerationLevel(workingMember.getGenerationLevel() + 1);
        }
      }

      Iterator<IPedigreeMember> orderedIt = orderedQueue.iterator();
      Integer minLevel = Integer.MAX_VALUE;
      Integer maxLevel = Integer.MIN_VALUE;
      while (orderedIt.hasNext()) {
        IPedigreeMember member = orderedIt.next();
        if (member.getGenerationLevel() < minLevel) {
          minLevel = member.getGenerationLevel();
        }
        if (member.getGenerationLevel() > maxLevel) {
          maxLevel = member.getGenerationLevel();
        }
      }
      // The first member in breadth-first order at the lowest level becomes the root. The old
      // root's flag is cleared, but the rootMember field still points to the member marked in the
      // file.
      for (IPedigreeMember member : orderedQueue) {
        if (member.getGenerationLevel() == minLevel) {
          member.setRoot(true);
          if (!member.equals(rootMember)) {
            rootMember.setRoot(false);
          }
          break;
        }
      }
      // push adds to the front of the deque, so iterating from the head gives the highest level
      // first and, within a level, reverse breadth-first order. With levels -1, 0 and 1, the chain
      // runs 1, 0, -1.
      Deque<IPedigreeMember> orderedStack = new ArrayDeque<IPedigreeMember>();
      Integer currentLevel = minLevel;
      while (currentLevel <= maxLevel) {
        for (IPedigreeMember member : orderedQueue) {
          if (member.getGenerationLevel() == currentLevel) {
            orderedStack.push(member);
          }
        }
        currentLevel++;
      }
      orderedIt = orderedStack.iterator();
      IPedigreeMember pred = null;
      if (orderedIt.hasNext()) {
        pred = orderedIt.next();
        // The head of the chain, a highest-level member, has no predecessor.
        pred.setRecursivePredecessor(null);

      }
      IPedigreeMember member = null;
      while (orderedIt.hasNext()) {
        member = orderedIt.next();
        member.setRecursivePredecessor(pred);
        pred = member;
      }
      // pred now holds the tail, a lowest-level member. Walking back through the predecessors sets
      // each successor, so the chain becomes linked in both directions.
      pred.setRecursiveSuccessor(null);
      while (pred.getRecursivePredecessor() != null) {
        member = pred.getRecursivePredecessor();
        member.setRecursiveSuccessor(pred);
        pred = member;
      }
    }
  }

  private void checkMemberAlleles(PedigreeMember workingMember) throws InterruptedException {
    if (workingMember == null) {
      throw new InterruptedException("PedigreeTree member is null.");
    }

  }

  public PedigreeMember getRootMember() {
    return rootMember;
  }

  /**
   * Returns true only when parseInt succeeds. Out-of-range text such as "3000000000" and null both
   * cause NumberFormatException, so they return false.
   */
  public static boolean isInteger(String s) {
    boolean isValidInteger = false;
    try {
      Integer.parseInt(s);

      // s is a valid integer

      isValidInteger = true;
    } catch (NumberFormatException e) {
      // s is not an integer
    }

    return isValidInteger;
  }

}
