/*
 * Plain data record for one edition, filled from licVersions.xml.
 */
package com.brirotec.ide.manager;

/** One edition of a product in licVersions.xml: name, function points, cpu count, language (1 Chinese, 2 English). */
class LicVersion {
  String name;
  short fps;
  int cpu;
  int language;
}
