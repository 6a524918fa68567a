// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.filter;

/**
 * Which sequence changes to keep (callers only hand it on)
 */
public class SeqChangeFilter {
}
