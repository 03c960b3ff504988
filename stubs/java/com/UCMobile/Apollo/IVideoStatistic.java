// Stand-in for the Apollo player SDK's statistics hook (com.UCMobile.Apollo.IVideoStatistic).
package com.UCMobile.Apollo;

import java.util.HashMap;

public interface IVideoStatistic {
    boolean upload(HashMap<String, String> stats);
}
