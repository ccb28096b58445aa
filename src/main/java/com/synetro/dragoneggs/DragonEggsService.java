/*
 * Supplies DragonEggsFragmentActivity as the activity class BaseService asks for.
 */
package com.synetro.dragoneggs;

import unnamed.BaseService;

public class DragonEggsService extends BaseService
{
    @Override
    protected Class getActivityClass()
    {
        return DragonEggsFragmentActivity.class;
    }
}
