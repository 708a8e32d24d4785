/*
 * Printer, copy count, page selection and system-dialog choice for one print job.
 */
package com.vd.tyrix.app.print;

record PrintRequest(
    javax.print.PrintService printService,
    int copies,
    PageSelection pages,
    boolean useSystemDialog) {}
