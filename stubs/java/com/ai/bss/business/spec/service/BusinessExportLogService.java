/* Stand-in for the maker's module class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.business.spec.service;

import org.springframework.stereotype.Service;

/** Autowired by this service and never called. */
@Service
public class BusinessExportLogService {
}
